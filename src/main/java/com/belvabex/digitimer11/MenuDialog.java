package com.belvabex.digitimer11;

import android.app.Dialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Menu dialog at the bottom of the scoreboard. The dialog is the touch listener of all of its
 * buttons and acts on ACTION_DOWN; each item closes the menu but Buzzer, which sounds until
 * ACTION_UP or ACTION_CANCEL.
 */
public class MenuDialog extends Dialog implements View.OnTouchListener {
    Button              settingsButton,timeoutButton,changeButton,resetScoreButton,resetAllButton,
                        buzzerButton,bluetoothButton,disconnectButton,exitButton;
    Digitimer11         digitimer;

    public MenuDialog(Digitimer11 digitimer) {
        super(digitimer);
        this.digitimer = digitimer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.popup_menu);
        settingsButton = (Button)findViewById(R.id.menu_settings);
        timeoutButton = (Button)findViewById(R.id.menu_timeout);
        changeButton = (Button)findViewById(R.id.menu_change);
        resetScoreButton = (Button)findViewById(R.id.menu_reset_score);
        resetAllButton = (Button)findViewById(R.id.menu_reset_all);
        buzzerButton = (Button)findViewById(R.id.menu_buzzer);
        bluetoothButton = (Button)findViewById(R.id.menu_bluetooth);
        disconnectButton = (Button)findViewById(R.id.menu_disconnect);
        exitButton = (Button)findViewById(R.id.menu_exit);

        settingsButton.setOnTouchListener(this); timeoutButton.setOnTouchListener(this); changeButton.setOnTouchListener(this);
        resetScoreButton.setOnTouchListener(this); resetAllButton.setOnTouchListener(this); buzzerButton.setOnTouchListener(this);
        bluetoothButton.setOnTouchListener(this); disconnectButton.setOnTouchListener(this); exitButton.setOnTouchListener(this);
    }

    /**
     * Returning false leaves the event to the button, so it keeps the touch and the buzzer gets
     * its ACTION_UP or ACTION_CANCEL.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Digitimer11.playClickSound();
                if (view == buzzerButton) {
                    digitimer.startBuzzer();
                    break;
                }
                dismiss();
                if (view == settingsButton) {
                    digitimer.settingsDialog.show();
                } else if (view == timeoutButton) {
                    digitimer.showTimeoutDialog();
                } else if (view == changeButton) {
                    digitimer.teamReverse();
                } else if (view == resetScoreButton) {
                    digitimer.resetScores();
                } else if (view == resetAllButton) {
                    digitimer.resetGame(0);
                } else if (view == bluetoothButton) {
                    // bluetooth is set only while the connector runs, as onDestroy assumes.
                    if (digitimer.bluetoothConnected) digitimer.bluetooth.requestDiscoverable();
                } else if (view == disconnectButton) {
                    digitimer.showDisconnectDialog();
                } else if (view == exitButton) {
                    digitimer.confirmExit();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (view == buzzerButton) digitimer.pauseBuzzer();
                break;
        }
        return false;
    }
}
