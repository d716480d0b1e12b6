package com.belvabex.digitimer11;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Starts the screen of a mode. This program holds the screen of one mode, mod11 (Digitimer11), so
 * the settings offer only the modes that screenFor knows.
 */
public class ModeLauncher {
    Activity            activity;

    public ModeLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity of a mode, or null when this program does not hold it.
     */
    static Class<?> screenFor(String mode) {
        return "mod11".equals(mode) ? Digitimer11.class : null;
    }

    /**
     * Each button's id is "set_mode_" plus its mode; the buttons of the modes that cannot start
     * are removed from the list.
     */
    public void setupModeButtons(TextView modeView, RadioButton[] modeButtons) {
        for (RadioButton button : modeButtons) {
            if (button == null) continue;
            String mode = activity.getResources().getResourceEntryName(button.getId()).substring("set_mode_".length());
            if (screenFor(mode) == null) button.setVisibility(View.GONE);
        }
    }

    public void launch(String mode) {
        Class<?> screen = screenFor(mode);
        if (screen != null) activity.startActivity(new Intent(activity, screen));
    }
}
