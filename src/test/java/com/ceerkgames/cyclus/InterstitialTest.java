/*
 * Checks when the interstitial shows after the player comes back, how it looks and acts, and which
 * campaign it picks. Each test starts the game once with two campaigns, blue and green, each with
 * repeat 1. comeBack then fakes the time away from the game and the time since the last
 * interstitial, through the preferences the SDK reads, and close dismisses a shown dialog with its
 * close button.
 */
package com.ceerkgames.cyclus;

import static android.os.Looper.getMainLooper;
import static com.ceerkgames.cyclus.Campaigns.campaign;
import static com.ceerkgames.cyclus.Campaigns.logged;
import static com.ceerkgames.cyclus.Campaigns.serve;
import static com.ceerkgames.cyclus.Campaigns.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<RunnerActivity> game;

    @Before
    public void startOnce() throws Exception {
        serve(campaign("blue", "1", 1, "blue"), campaign("green", "1", 1, "green"));
        game = startGame(); // the first run shows nothing
        ShadowChoreographer.setPaused(true); // frames wait for the clock: the interstitial's times stay its own
    }

    /** The player leaves the game and comes back; the preferences stand for the time passed. */
    private Dialog comeBack(long secondsAway, long minutesSinceLastInterstitial) {
        // Pause comes first because onPause writes ON_PAUSE_TIME itself; the faked value must be
        // written after it or it would be overwritten.
        game.pause();
        long now = System.currentTimeMillis();
        // E.g. comeBack(121, 31) stores a pause 121000 ms and a last interstitial 1860000 ms
        // before now.
        prefs.edit().putLong("ON_PAUSE_TIME", now - secondsAway * 1000)
                .putLong("TIMESTAMP", now - minutesSinceLastInterstitial * 60000).commit();
        game.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500)); // rb_internalInterstitialTimeout
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void close(Dialog dialog) {
        // The close button appears only 2 s after the dialog shows, and dismissal waits out the 1
        // s closing animation.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String shown() {
        ShadowLog.LogItem last = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("redbit"))
            if (log.msg.contains("Showing interstitial")) last = log;
        // Cuts the message down to Ad.toString's text; this needs at least one such log line, or
        // last stays null.
        return last.msg.substring(last.msg.indexOf("Ad "));
    }

    private static ImageView picture(Dialog dialog) {
        // Child 0 of the dialog's content is the picture, and child 1 is the close button once it
        // has been added.
        return (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startRecordsThePauseAndFirstRunShowsNothing() {
        // The first start downloads and caches the JSON and marks the first run as done, yet shows
        // no dialog.
        assertTrue(prefs.contains("CACHED_JSON"));
        assertFalse(prefs.getBoolean("FIRST_EXECUTION", true));
        assertNull(ShadowDialog.getLatestDialog());
        long before = System.currentTimeMillis();
        game.pause();
        assertTrue(prefs.getLong("ON_PAUSE_TIME", 0) >= before);
    }

    @Test
    public void showsPictureSizedToTheScreenAnimatedAndTracked() {
        Dialog dialog = comeBack(121, 31);
        assertNotNull(dialog);
        assertEquals("Ad blue (com.example.blue)", shown());
        ImageView picture = picture(dialog);
        int screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // Width is 556/640 of the screen width and height is 1.5 times that: a 320 px screen gives
        // 278 by 417.
        assertEquals((int) (screenWidth * (586f - 30) / 640), picture.getLayoutParams().width);
        assertEquals((int) (screenWidth * (586f - 30) / 640 * 1.5f), picture.getLayoutParams().height);
        assertTrue(((AnimationSet) picture.getAnimation()).getAnimations().get(1) instanceof ScaleAnimation);
        // Showing is tracked as a View event, with the campaign's protocol as the app.
        assertTrue(logged("trackCrossPromotion Interstitial com.example.blue View"));
    }

    @Test
    public void closeButtonAppearsAfterTwoSecondsAndDismisses() {
        Dialog dialog = comeBack(121, 31);
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The dialog appears at the end of comeBack's wait. 1.9 s later only the picture is there,
        // and at 2 s the close button has been added.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(1, content.getChildCount());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView close = (ImageView) content.getChildAt(1);
        assertNotNull(close.getDrawable());

        close.performClick();
        // Clicking close first plays the scale animation on the picture, and the dialog is gone 1
        // s later.
        assertTrue(((AnimationSet) picture(dialog).getAnimation()).getAnimations().get(1) instanceof ScaleAnimation);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapOnPictureOpensTheStore() {
        Dialog dialog = comeBack(121, 31);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        long down = SystemClock.uptimeMillis();
        ImageView picture = picture(dialog);
        // A down and an up at the same point, 50 ms apart, make a click on the picture.
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(dialog.isShowing());
        assertTrue(logged("trackCrossPromotion Interstitial com.example.blue Click"));
        Intent store = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.blue", store.getDataString());
    }

    @Test
    public void showsNothingSoonAfterAPauseOrTheLastInterstitialOrWhileOneIsOnScreen() {
        // Away 119 s shows nothing and 121 s shows the dialog, so the pause threshold lies between
        // them. A third comeBack while that dialog is up adds no second dialog. After closing, 29
        // minutes since the last interstitial shows nothing, while 31 shows it.
        assertNull(comeBack(119, 31));
        Dialog dialog = comeBack(121, 31);
        assertNotNull(dialog);
        comeBack(121, 31);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        close(dialog);
        assertNull(comeBack(121, 29));
        assertNotNull(comeBack(121, 31));
    }

    @Test
    public void repeatCountersChooseTheCampaignAndResetWhenAllAreCapped() {
        // Both campaigns have repeat 1. Blue is shown first, so green comes next and its counter
        // reaches 1; with both at their cap the counters are cleared and blue leads again.
        close(comeBack(121, 31));
        assertEquals("Ad blue (com.example.blue)", shown());
        close(comeBack(121, 31));
        assertEquals("Ad green (com.example.green)", shown());
        assertEquals(1, prefs.getInt("REPEAT_COUNTER_green", 0));
        close(comeBack(121, 31)); // all capped: reset
        assertEquals("Ad blue (com.example.blue)", shown());
        assertFalse(prefs.contains("REPEAT_COUNTER_green"));

        ConnectivityManager connectivity = game.get().getSystemService(ConnectivityManager.class);
        // With no active network the interstitials still show but no counter is written: after two
        // more showings green is shown and still has no counter.
        shadowOf(connectivity).setActiveNetworkInfo(null); // counters stay as they are
        close(comeBack(121, 31));
        close(comeBack(121, 31));
        assertEquals("Ad green (com.example.green)", shown());
        assertFalse(prefs.contains("REPEAT_COUNTER_green"));
    }
}
