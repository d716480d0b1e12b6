/*
 * Drives a launched scoreboard as a user would, tapping its views and pressing dialog buttons,
 * then checks the board text, colours, flags and notifications it leaves behind. Each test begins
 * with Board.launch() and reads the static views held on Digitimer11 after each action. Board.idle
 * or idleFor comes after dialog clicks and before the asserts that depend on them. The two helpers
 * shorten reading a view's text and fetching the newest AlertDialog, which tests fetch again after
 * each step because a choice in one dialog can open the next.
 */
package com.belvabex.digitimer11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The main screen's own jobs, run from the launcher activity and touched as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {

    /**
     * getText() returns a CharSequence, so it is turned into a String before assertEquals compares
     * contents; a single-digit score reads with a leading space, as in " 0".
     */
    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /**
     * Robolectric keeps only the most recently shown AlertDialog, so a caller holding an older
     * dialog must fetch again after any click that opens a new one.
     */
    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsTheOpeningBoardWithItsBanners() throws Exception {
        // A fresh start has layoutReady set, both scores at zero, the first set, no sets won, and
        // an ad row holding three children.
        Digitimer11 activity = Board.launch();
        assertTrue(activity.layoutReady);
        assertEquals("HOME 0 - 0 GUEST, 1st, sets 0 - 0", Board.board());
        assertEquals(" 0", text(Digitimer11.leftScore));
        assertEquals(Digitimer11.pinkColor, Digitimer11.leftScore.getCurrentTextColor());
        assertEquals(Digitimer11.lightBlueColor, Digitimer11.rightTeam.getCurrentTextColor());
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.ad)).getChildCount());
    }

    @Test
    public void companionAppLeavesOutTheAdRow() throws Exception {
        // Registering this package name in the shadow package manager before launch makes the
        // activity leave out its ad row, so findViewById returns null while the board text is
        // unchanged.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.belvabex.digitimer2");
        Digitimer11 activity = Board.launch();
        assertNull(activity.findViewById(R.id.ad));
        assertEquals("HOME 0 - 0 GUEST, 1st, sets 0 - 0", Board.board());
    }

    @Test
    public void scoreButtonsCountAndWrapWithinTwoDigits() throws Exception {
        Board.launch();
        Board.tap(Digitimer11.leftUp);
        Board.tap(Digitimer11.leftUp);
        Board.tap(Digitimer11.leftDown);
        Board.tap(Digitimer11.rightUp);
        assertEquals("HOME 1 - 1 GUEST, 1st, sets 0 - 0", Board.board());
        // The right side stands at 1 here, so two downs give 0 and then 99: counting below zero
        // wraps to 99.
        Board.tap(Digitimer11.rightDown);
        Board.tap(Digitimer11.rightDown);
        assertEquals("99", text(Digitimer11.rightScore));
        // One up from 99 wraps back to 0, shown padded as " 0".
        Board.tap(Digitimer11.rightUp);
        assertEquals(" 0", text(Digitimer11.rightScore));
    }

    @Test
    public void holdingAButtonRepeatsUntilRelease() throws Exception {
        Digitimer11 activity = Board.launch();
        // The supplier exposes longPressThread to Board.hold; at least three points from one held
        // press show that a held button repeats.
        Board.hold(Digitimer11.leftUp, () -> activity.longPressThread);
        assertTrue(activity.leftPoints >= 3);
        int held = activity.leftPoints;
        // After the release, waiting 250 ms and idling must add no points, which shows the repeat
        // stopped.
        Thread.sleep(250);
        Board.idle();
        assertEquals(held, activity.leftPoints);
    }

    @Test
    public void setPointNeedsPointsToWinAndALeadOfTwo() throws Exception {
        Digitimer11 activity = Board.launch();
        // At 25-23 the left side has reached 25 with a lead of two, so it turns mainColor while
        // the trailing score shows lightBlueColor.
        Board.score(activity, 25, 23);
        assertTrue(activity.setPoint);
        assertEquals(Digitimer11.mainColor, Digitimer11.leftScore.getCurrentTextColor());
        assertEquals(Digitimer11.lightBlueColor, Digitimer11.rightScore.getCurrentTextColor());
        // At 25-24 the lead is only one point, so setPoint clears and the left score returns to
        // pinkColor.
        Board.score(activity, 25, 24);
        assertFalse(activity.setPoint);
        assertEquals(Digitimer11.pinkColor, Digitimer11.leftScore.getCurrentTextColor());
        // The rule works for either side: 26-24 to the right gives set point and colours the right
        // score mainColor.
        Board.score(activity, 24, 26);
        assertTrue(activity.setPoint);
        assertEquals(Digitimer11.mainColor, Digitimer11.rightScore.getCurrentTextColor());
        // At 14-12 the lead is two but 25 points have not been reached.
        Board.score(activity, 14, 12);
        assertFalse(activity.setPoint);

        // The fifth set is played to 15, and from it no next set can be started.
        for (int set = 1; set < 5; set++) activity.startNextPeriod(0);
        // Four calls from the first set reach the fifth of a five-set match.
        assertEquals("5th", text(Digitimer11.periodText));
        Board.choose(activity, R.id.menu_settings);
        Board.tap(((SettingsDialog) activity.settingsDialog).saveButton);
        // In the fifth set 14-12 still falls short of 15 points, while 15-13 meets both the 15
        // points and the two-point lead.
        Board.score(activity, 14, 12);
        assertFalse(activity.setPoint);
        Board.score(activity, 15, 13);
        assertTrue(activity.setPoint);
        // Even at set point the next-set dialog keeps its confirm button disabled in the last set.
        Board.tap(Digitimer11.nextButton);
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void nextSetStartsOnlyAtSetPoint() throws Exception {
        Digitimer11 activity = Board.launch();
        // At 0-0 there is no set point, so the next-set dialog's positive button is disabled.
        Board.tap(Digitimer11.nextButton);
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        latestDialog().dismiss();

        Board.score(activity, 25, 20);
        // A timeout is taken before the set ends so that the asserts afterwards can show timeout
        // marks clearing when a new set starts.
        activity.leftTimeoutUp();
        // Tapping the period label also brings up a confirm dialog; accepting it starts the second
        // set.
        Board.tap(Digitimer11.periodText);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
        // Scores reset to 0-0, the period reads 2nd and the left side has one set won.
        assertEquals("HOME 0 - 0 GUEST, 2nd, sets 1 - 0", Board.board());
        assertEquals("", text(Digitimer11.leftTimeout));
        // The finished 25-20 goes into the first set-history slot with the winner in mainColor and
        // the loser in lightBlueColor, while the unplayed second slot stays dimColor.
        assertEquals("25", text(Digitimer11.setLeftViews[0]));
        assertEquals("20", text(Digitimer11.setRightViews[0]));
        assertEquals(Digitimer11.mainColor, Digitimer11.setLeftViews[0].getCurrentTextColor());
        assertEquals(Digitimer11.lightBlueColor, Digitimer11.setRightViews[0].getCurrentTextColor());
        assertEquals(Digitimer11.dimColor, Digitimer11.setLeftViews[1].getCurrentTextColor());
    }

    /**
     * Tapping a team name opens a list; its first item leads to a dialog whose view is an
     * EditText, and the positive button applies the typed name.
     */
    static void nameLeftTeam(String name) {
        Board.tap(Digitimer11.leftTeam);
        shadowOf(latestDialog()).clickOnItem(0);
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
    }

    @Test
    public void teamNameIsShownAndEmptyGivesTheDefaultBack() throws Exception {
        Board.launch();
        nameLeftTeam("EAGLES");
        assertEquals("EAGLES 0 - 0 GUEST, 1st, sets 0 - 0", Board.board());
        // An empty name brings back the default "HOME".
        nameLeftTeam("");
        assertEquals("HOME", text(Digitimer11.leftTeam));
        // A longer two-word name is kept whole on the name view.
        nameLeftTeam("NORTHERN LIGHTS");
        assertEquals("NORTHERN LIGHTS", text(Digitimer11.leftTeam));
    }

    @Test
    public void teamColourPaintsThatSide() throws Exception {
        Board.launch();
        Board.tap(Digitimer11.rightTeam);
        // The second item of the first list and then of the next list paint the right side red:
        // its score, both buttons and name take redColor, the up button gets redButton5, and the
        // left side keeps pinkColor.
        shadowOf(latestDialog()).clickOnItem(1);
        shadowOf(latestDialog()).clickOnItem(1);
        Board.idle();
        int red = Digitimer11.redColor;
        assertEquals(red, Digitimer11.rightScore.getCurrentTextColor());
        assertEquals(red, Digitimer11.rightUp.getCurrentTextColor());
        assertEquals(red, Digitimer11.rightDown.getCurrentTextColor());
        assertEquals(red, Digitimer11.rightTeam.getCurrentTextColor());
        assertEquals(Digitimer11.redButton5, Digitimer11.rightUp.getBackground());
        assertEquals(Digitimer11.pinkColor, Digitimer11.leftScore.getCurrentTextColor());
    }

    @Test
    public void teamTimeoutCountsUpToTwoAndResets() throws Exception {
        Board.launch();
        Board.tap(Digitimer11.leftTimeout2);
        // The positive button starts a countdown of at most 30000 ms, which shows the timeout text
        // and gives the left marker its first mark.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
        assertTrue(Digitimer11.timeoutMillis > 29000 && Digitimer11.timeoutMillis <= 30000);
        assertEquals(View.VISIBLE, Digitimer11.timeoutText.getVisibility());
        assertEquals("\u25cf \u3000", text(Digitimer11.leftTimeout));

        Board.tap(Digitimer11.leftTimeout2);
        // The neutral button starts a longer countdown, over 59000 ms, and the marker gains a
        // second mark.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Board.idle();
        assertTrue(Digitimer11.timeoutMillis > 59000);
        assertEquals("\u25cf \u25cf", text(Digitimer11.leftTimeout));

        Board.tap(Digitimer11.leftTimeout2);
        // With two timeouts taken, both start buttons are disabled; the negative button clears the
        // marks on both sides.
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Board.idle();
        assertEquals("", text(Digitimer11.leftTimeout));
        assertEquals("", text(Digitimer11.rightTimeout));
    }

    @Test
    public void countdownEndsAtZeroWithTheBeep() throws Exception {
        Digitimer11 activity = Board.launch();
        Board.tap(Digitimer11.rightTimeout2);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1500 ms into a 30 s countdown leaves 28.5 s, shown as "28", with no beep yet.
        Board.idleFor(1500);
        assertEquals("28", text(Digitimer11.timeoutText));
        assertFalse(activity.beepPlayer.isPlaying());
        // After 29000 ms more the countdown has passed zero: the text reads " 0", is hidden and
        // the beep plays.
        Board.idleFor(29000);
        assertEquals(" 0", text(Digitimer11.timeoutText));
        assertEquals(View.INVISIBLE, Digitimer11.timeoutText.getVisibility());
        assertTrue(activity.beepPlayer.isPlaying());
        Board.idleFor(2000);

        // Touching the timer offers to finish the timeout early, which also beeps.
        Board.tap(Digitimer11.rightTimeout2);
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // 4500 ms into the neutral countdown shows "55", as 60 s minus 4.5 s leaves 55.5.
        Board.idleFor(4500);
        assertEquals("55", text(Digitimer11.timeoutText));
        // Tapping the running timer and confirming ends the timeout at once: not running, hidden
        // and beeping.
        Board.tap(Digitimer11.timeoutText);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
        assertFalse(activity.timeoutRunning);
        assertEquals(View.INVISIBLE, Digitimer11.timeoutText.getVisibility());
        assertTrue(activity.beepPlayer.isPlaying());
        // A minute later the text still reads "55", so the countdown stopped when it was ended
        // early.
        Board.idleFor(60000);
        assertEquals("55", text(Digitimer11.timeoutText));
    }

    @Test
    public void backKeyAsksBeforeExit() throws Exception {
        Digitimer11 activity = Board.launch();
        // A back key release opens a confirm dialog; cancelling it leaves the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        latestDialog().cancel();
        Board.idle();
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Exit the scoreboard?", shadowOf(latestDialog()).getTitle().toString());
        // The second time the dialog is titled "Exit the scoreboard?" and its positive button
        // finishes the activity.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundPostsTheNotificationUntilRestartButNotAfterExit() throws Exception {
        Digitimer11 activity = Board.launch();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Pausing then stopping posts notification 0 on a low-importance channel, whose tap intent
        // opens Digitimer11.
        Board.controller.pause().stop();
        Notification posted = notifications.getNotification(0);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(posted.getChannelId()).getImportance());
        assertEquals("The scoreboard is running", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ComponentName tapped = shadowOf(posted.contentIntent).getSavedIntent().getComponent();
        assertEquals(Digitimer11.class.getName(), tapped.getClassName());
        // Tapping it brings back the running board rather than a second one on top.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.getPackageManager().getActivityInfo(tapped, 0).launchMode);
        // Restarting and resuming removes the notification.
        Board.controller.restart().resume();
        assertEquals(0, notifications.size());

        // After leaving through the menu's exit dialog, stopping posts no notification.
        Board.choose(activity, R.id.menu_exit);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Board.idle();
        Board.controller.pause().stop();
        assertEquals(0, notifications.size());
    }
}
