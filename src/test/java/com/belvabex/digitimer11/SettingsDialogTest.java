/*
 * Opens the settings dialog from the scoreboard's menu and checks that it shows the stored
 * preferences, that its controls change only the dialog until Save writes them to
 * Digitimer11.prefs and applies them to the board, and that Cancel throws edits away. Each test
 * sets activity through Board.launch before openSettings picks the menu item and casts the
 * activity's settingsDialog. One test seeds the default SharedPreferences before launch to see the
 * mode choices from another mode.
 */
package com.belvabex.digitimer11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Menu, then Settings: the saved values, each control, Save, Cancel and the mode switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

    /**
     * Set by each test before openSettings reads it; JUnit 4 builds a new instance for every test,
     * so it never carries over between tests.
     */
    Digitimer11 activity;

    SettingsDialog openSettings() {
        Board.choose(activity, R.id.menu_settings);
        return (SettingsDialog) activity.settingsDialog;
    }

    @Test
    public void savedSettingsTakeEffect() throws Exception {
        activity = Board.launch();
        SettingsDialog settings = openSettings();
        // With the defaults, the match list is shown with 25 points and five sets; fullscreen,
        // sound and screen-on are checked, colour is not, and every section header is visible.
        assertEquals(View.VISIBLE, settings.matchList.getVisibility());
        assertEquals("25", settings.pointsView.getText().toString());
        assertTrue(settings.set5Button.isChecked());
        assertTrue(settings.fullscreenCheck.isChecked());
        assertTrue(settings.soundCheck.isChecked());
        assertTrue(settings.screenCheck.isChecked());
        assertFalse(settings.colorCheck.isChecked());
        for (View panel : new View[] {settings.fontView, settings.screenView, settings.soundView, settings.bluetoothView, settings.modeView}) {
            assertEquals(View.VISIBLE, panel.getVisibility());
        }

        // One plus takes 25 to 26.
        Board.tap(settings.pointsPlus);
        assertEquals("26", settings.pointsView.getText().toString());
        settings.set3Button.performClick();
        // Tapping the font header shows its list and hides the match list.
        Board.tap(settings.fontView);
        assertEquals(View.VISIBLE, settings.fontList.getVisibility());
        assertEquals(View.GONE, settings.matchList.getVisibility());
        // Colour is turned on and fullscreen and screen-on off; backCheck is toggled as well.
        settings.colorCheck.performClick();
        settings.backCheck.performClick();
        settings.fullscreenCheck.performClick();
        settings.screenCheck.performClick();
        Board.tap(settings.saveButton);

        // Save closes the dialog and stores points and sets as strings.
        assertFalse(settings.isShowing());
        assertEquals("26", Digitimer11.prefs.getString("pref_points", null));
        assertEquals("3", Digitimer11.prefs.getString("pref_sets", null));
        // With 26 to win, 25-23 is not set point but 26-24 is.
        Board.score(activity, 25, 23);
        assertFalse(activity.setPoint);
        Board.score(activity, 26, 24);
        assertTrue(activity.setPoint);
        assertEquals(View.GONE, Digitimer11.set3Linear.getVisibility());
        assertEquals(View.GONE, Digitimer11.set4LinearBack.getVisibility());
        // Two calls reach the third and last set of a three-set match, where the next-set confirm
        // stays disabled.
        activity.startNextPeriod(0);
        activity.startNextPeriod(0);
        Board.score(activity, 26, 24);
        Board.tap(Digitimer11.nextButton);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Colour mode shows colorText and paints the left name red and the right blue; the
        // fullscreen flag is cleared and the wake lock is not held.
        assertEquals(View.VISIBLE, Digitimer11.colorText.getVisibility());
        assertEquals(Digitimer11.redColor, Digitimer11.leftTeam.getCurrentTextColor());
        assertEquals(Digitimer11.colorBlue, Digitimer11.rightTeam.getCurrentTextColor());
        assertEquals(Digitimer11.colorWhite, Digitimer11.leftScoreBack.getCurrentTextColor());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(activity.wakeLock.isHeld());
    }

    @Test
    public void cancelKeepsTheSavedSettings() throws Exception {
        activity = Board.launch();
        SettingsDialog settings = openSettings();
        // Edits made and then cancelled: points down one, three sets, sound off.
        Board.tap(settings.pointsMinus);
        settings.set3Button.performClick();
        settings.soundCheck.performClick();
        Board.tap(settings.cancelButton);
        assertFalse(settings.isShowing());
        // None of the edits persists: points stay 25, sound stays on, maxSets stays 5 and
        // set3Linear stays visible.
        assertEquals("25", Digitimer11.prefs.getString("pref_points", "25"));
        assertTrue(Digitimer11.soundEnabled);
        assertEquals(5, activity.maxSets);
        assertEquals(View.VISIBLE, Digitimer11.set3Linear.getVisibility());

        // Reopening shows the saved values again, not the cancelled edits.
        settings = openSettings();
        assertEquals("25", settings.pointsView.getText().toString());
        assertTrue(settings.set5Button.isChecked());
    }

    @Test
    public void pointsWrapAndRepeatWhileHeld() throws Exception {
        activity = Board.launch();
        SettingsDialog settings = openSettings();
        settings.pointsView.setText("00");
        // From "00" minus wraps to "99", and plus from there wraps back to "00".
        Board.tap(settings.pointsMinus);
        assertEquals("99", settings.pointsView.getText().toString());
        Board.tap(settings.pointsPlus);
        assertEquals("00", settings.pointsView.getText().toString());

        // Holding plus repeats on the dialog's worker thread; after release, 250 ms more adds
        // nothing.
        Board.hold(settings.pointsPlus, () -> settings.worker);
        int held = Integer.parseInt(settings.pointsView.getText().toString());
        assertTrue(held >= 3);
        Thread.sleep(250);
        Board.idle();
        assertEquals(held, Integer.parseInt(settings.pointsView.getText().toString()));

        // Sliding into the scroll view cancels the touch instead of releasing it.
        Board.down(settings.pointsPlus);
        // Holding past the tap and long-press timeouts sets scrolling; a cancel event clears it,
        // and join waits up to one second for the worker to end.
        Board.idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10);
        assertTrue(settings.scrolling);
        Board.send(settings.pointsPlus, MotionEvent.ACTION_CANCEL);
        assertFalse(settings.scrolling);
        settings.worker.join(1000);
    }

    @Test
    public void choosingThisModeFromAnotherSwitchesToIt() throws Exception {
        // With another mode stored before launch, the first mode button is checked but hidden,
        // while button 14 is shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_mode", "mode2").commit();
        activity = Board.launch();
        SettingsDialog settings = openSettings();
        assertTrue(settings.modeButtons[0].isChecked());
        assertEquals(View.GONE, settings.modeButtons[0].getVisibility());
        assertEquals(View.VISIBLE, settings.modeButtons[14].getVisibility());

        // Choosing button 14 and saving stores "mod11", finishes this activity and starts a new
        // Digitimer11.
        settings.modeButtons[14].performClick();
        Board.tap(settings.saveButton);
        assertEquals("mod11", Digitimer11.prefs.getString("pref_mode", null));
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Digitimer11.class.getName(), started.getComponent().getClassName());
    }
}
