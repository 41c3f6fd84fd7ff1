/*
 * Sets up test campaigns and starts the game against them. The static block fills a temporary
 * folder with the blue and green sample pictures and starts CampaignService on it. campaign builds
 * one campaign's JSON, serve writes the list as the campaigns.json the service answers with, and
 * startGame runs the activity until all requests and downloads have ended. FOLDER is shared by all
 * tests, so each test serves its own list first.
 */
package com.ceerkgames.cyclus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.CampaignService;

/** Test helper: campaigns served by the stand-in from a folder of its own, and the game started against them. */
class Campaigns {
    static final File FOLDER;
    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    static {
        try {
            FOLDER = Files.createTempDirectory("campaigns").toFile();
            for (String colour : new String[] {"blue", "green"})
                for (String orientation : new String[] {"_portrait.png", "_landscape.png"})
                    Files.copy(Paths.get("stubs/sample", colour + orientation), new File(FOLDER, colour + orientation).toPath());
            CampaignService.start(FOLDER);
        } catch (Exception e) {
            // A failure here makes the class fail to load, so every test using it fails rather
            // than running without a server.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Picture URLs end in colour plus orientation, the file names the service looks up in FOLDER;
     * protocol and storeUrl come from the id, e.g. blue gives com.example.blue.
     */
    static String campaign(String id, String status, int repeat, String colour) {
        return "{\"campaignId\":\"" + id + "\",\"status\":\"" + status + "\",\"repeat\":" + repeat
                + ",\"protocol\":\"com.example." + id + "\",\"storeUrl\":\"market://details?id=com.example." + id
                + "\",\"imageUrlPortrait\":\"https://cloud.example/" + colour + "_portrait.png\""
                + ",\"imageUrlLandscape\":\"https://cloud.example/" + colour + "_landscape.png\"}";
    }

    static void serve(String... campaigns) throws IOException {
        Files.write(new File(FOLDER, "campaigns.json").toPath(), ("[" + String.join(",", campaigns) + "]").getBytes());
    }

    /** Starts RunnerActivity as Android does and lets the SDK's requests and downloads end. */
    static ActivityController<RunnerActivity> startGame() {
        // AsyncTasks still run on pool threads; the count tells when they have ended
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The task is counted when it is handed over, before it runs, so the wait loop cannot
            // miss one that was just started.
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        ActivityController<RunnerActivity> game = Robolectric.buildActivity(RunnerActivity.class).setup();
        // Idling runs the posted onPostExecute calls, which can start further tasks, such as
        // picture downloads once the JSON arrives. The loop ends only when no task is counted and
        // the looper is idle.
        do {
            shadowOf(getMainLooper()).idle();
            Thread.yield();
        } while (running.get() > 0 || !shadowOf(getMainLooper()).isIdle());
        return game;
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("redbit").stream().anyMatch(log -> log.msg.contains(text));
    }
}
