package com.belvabex.digitimer11;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as the launcher does and touches its views as a user does. */
class Board {

    static ActivityController<Digitimer11> controller;

    /** Resolves the launcher activity from the manifest, starts it and lets the screen build. */
    @SuppressWarnings("unchecked")
    static Digitimer11 launch() throws Exception {
        // The host's part: Robolectric's media player plays only sources it has been told of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info.activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        intent.setClassName(pkg, info.activityInfo.name);
        Class<? extends Digitimer11> type = (Class<? extends Digitimer11>) Class.forName(info.activityInfo.name);
        controller = (ActivityController<Digitimer11>) Robolectric.buildActivity(type, intent);
        Digitimer11 activity = controller.setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Runs what the main thread has queued, including what worker threads post to it. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the menu from its button unless it is showing, then touches the item. */
    static void choose(Digitimer11 activity, int item) {
        if (!activity.menuDialog.isShowing()) tap(Digitimer11.menuButton);
        tap(activity.menuDialog.findViewById(item));
    }

    /** Sets the current set's score through the methods the score buttons call. */
    static void score(Digitimer11 activity, int left, int right) {
        activity.resetScores();
        for (int i = 0; i < left; i++) activity.leftScoreUp();
        for (int i = 0; i < right; i++) activity.rightScoreUp();
    }

    /** Holds the view past the long-press timeout for about 450 ms, then releases it. */
    static void hold(View view, Supplier<Thread> repeater) throws InterruptedException {
        down(view);
        idleFor(ViewConfiguration.getLongPressTimeout() + 10);
        Thread thread = repeater.get();
        Thread.sleep(450);
        idle();
        up(view);
        thread.join(1000);
        idle();
    }

    static void down(View view) {
        send(view, MotionEvent.ACTION_DOWN);
    }

    static void up(View view) {
        send(view, MotionEvent.ACTION_UP);
    }

    static void tap(View view) {
        down(view);
        up(view);
    }

    static void send(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** What the scoreboard shows, as a reader sees it. */
    static String board() {
        return Digitimer11.leftTeam.getText() + " " + Digitimer11.leftScore.getText().toString().trim() + " - "
                + Digitimer11.rightScore.getText().toString().trim() + " " + Digitimer11.rightTeam.getText() + ", "
                + Digitimer11.periodText.getText() + ", sets " + Digitimer11.leftSet.getText() + " - "
                + Digitimer11.rightSet.getText();
    }
}
