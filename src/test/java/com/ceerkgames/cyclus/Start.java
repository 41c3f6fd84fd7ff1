package com.ceerkgames.cyclus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.CampaignService;

/**
 * The README's start, not a test (plain `mvn test` leaves it out): RunnerActivity in its host, Robolectric,
 * against the campaign stand-in serving -Dcampaigns (default stubs/sample). The player leaves the game
 * for -Dwait seconds (default 125, real time) and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        CampaignService.start(new File(System.getProperty("campaigns", "stubs/sample")));
        ActivityController<RunnerActivity> game = Robolectric.buildActivity(RunnerActivity.class).setup();
        for (int i = 0; i < 50; i++) { // let the campaigns and pictures load
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        game.pause();
        long seconds = Long.getLong("wait", 125);
        System.out.println("== the player leaves the game for " + seconds + " s");
        Thread.sleep(seconds * 1000);
        game.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(dialog != null && dialog.isShowing()
                ? "== on screen: an interstitial dialog, " + ShadowLog.getLogsForTag("redbit").stream()
                        .filter(log -> log.msg.contains("Showing interstitial")).reduce((a, b) -> b).get().msg
                : "== on screen: the game, no interstitial");
    }
}
