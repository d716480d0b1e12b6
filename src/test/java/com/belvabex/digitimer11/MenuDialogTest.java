/*
 * Tests the menu dialog on a launched board: it opens from the menu button, the MENU key and the
 * remote display text, and each item is chosen through Board.choose, which opens the menu if
 * needed and taps the item. Assertions read the board through Board.board and the views and fields
 * of Digitimer11.
 */
package com.belvabex.digitimer11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.SoundPool;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The menu: opened from its button, the MENU key and the remote display text; each item acts. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogTest {

    Digitimer11 activity;

    @Test
    public void menuOpensAndItsItemsAct() throws Exception {
        // No permissions are granted, so no Bluetooth connector runs during these tests.
        activity = Board.launch();
        Board.tap(Digitimer11.menuButton);
        assertTrue(activity.menuDialog.isShowing());
        activity.menuDialog.dismiss();
        // The MENU key opens the menu again after it was dismissed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(activity.menuDialog.isShowing());

        Board.choose(activity, R.id.menu_settings);
        // Choosing Settings closes the menu before showing the settings dialog.
        assertFalse(activity.menuDialog.isShowing());
        assertTrue(activity.settingsDialog.isShowing());
        activity.settingsDialog.dismiss();

        Board.choose(activity, R.id.menu_timeout);
        // The positive button of the timeout dialog starts a timeout that is not charged to either
        // side, so both timeout texts stay empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
        assertTrue(activity.timeoutRunning);
        assertEquals("", Digitimer11.leftTimeout.getText().toString());
        assertEquals("", Digitimer11.rightTimeout.getText().toString());

        Board.choose(activity, R.id.menu_disconnect);
        // Disconnect and Exit each open an alert dialog, identified here by its title.
        assertEquals("Disconnect a remote", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Board.choose(activity, R.id.menu_exit);
        assertEquals("Exit the scoreboard?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Without a running connector the Bluetooth item asks for nothing.
        Board.choose(activity, R.id.menu_bluetooth);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Robolectric's SoundPool keeps its plays in a plain list, and each click plays on a thread of its own. */
    @Implements(SoundPool.class)
    public static class SynchronizedSoundPool extends ShadowSoundPool {
        /**
         * Synchronized, so plays from several click threads do not append to the list at the same
         * time; the override applies only from SDK 34.
         */
        @Override
        @Implementation(minSdk = 34)
        protected synchronized int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
            return super._play(id, left, right, priority, loop, rate, player);
        }

        @Override
        public synchronized boolean wasResourcePlayed(int resId) {
            return super.wasResourcePlayed(resId);
        }
    }

    @Test
    @Config(shadows = SynchronizedSoundPool.class)
    public void buzzerSoundsWhileHeldAndKeepsTheMenuOpen() throws Exception {
        activity = Board.launch();
        Board.tap(Digitimer11.menuButton);
        // Only the down event is sent: the buzzer starts and the menu stays open.
        Board.down(activity.menuDialog.findViewById(R.id.menu_buzzer));
        ShadowSoundPool pool = shadowOf(Digitimer11.soundPool);
        assertTrue(pool.wasResourcePlayed(R.raw.buzzer10));
        assertTrue(Digitimer11.buzzerStarted);
        Board.up(activity.menuDialog.findViewById(R.id.menu_buzzer));
        // After release the menu is still showing, since the buzzer item never dismisses it.
        assertTrue(activity.menuDialog.isShowing());
    }

    @Test
    public void resetAndChangeSidesWorkOnTheBoard() throws Exception {
        activity = Board.launch();
        // 25 left points, then startNextPeriod(0), give the board one set to zero and the 2nd
        // period.
        for (int i = 0; i < 25; i++) activity.leftScoreUp();
        activity.startNextPeriod(0);
        for (int i = 0; i < 5; i++) activity.leftScoreUp();
        for (int i = 0; i < 3; i++) activity.rightScoreUp();
        assertEquals("HOME 5 - 3 GUEST, 2nd, sets 1 - 0", Board.board());

        Board.choose(activity, R.id.menu_change);
        // Changing sides swaps team names, scores and colours; the set line reads the same before
        // and after.
        assertEquals("GUEST 3 - 5 HOME, 2nd, sets 1 - 0", Board.board());
        assertEquals(Digitimer11.lightBlueColor, Digitimer11.leftScore.getCurrentTextColor());
        assertEquals(Digitimer11.pinkColor, Digitimer11.rightTeam.getCurrentTextColor());

        Board.choose(activity, R.id.menu_reset_score);
        // Resetting the score zeroes only the current scores; period and sets stay.
        assertEquals("GUEST 0 - 0 HOME, 2nd, sets 1 - 0", Board.board());

        activity.leftScoreUp();
        Board.choose(activity, R.id.menu_reset_all);
        // Reset all returns to the 1st period with sets 0 - 0, while the swapped sides stay.
        assertEquals("GUEST 0 - 0 HOME, 1st, sets 0 - 0", Board.board());
        // The set views of both played sets read " 0" after the reset.
        assertEquals(" 0", Digitimer11.setLeftViews[0].getText().toString());
        assertEquals(" 0", Digitimer11.setLeftViews[1].getText().toString());
    }
}
