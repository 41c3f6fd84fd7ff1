/*
 * Checks what a game start does with the served campaigns: the JSON cached in preferences, and
 * pictures saved into the app's files folder under each campaign id in the screen's orientation.
 * It also checks which campaigns get no picture, reuse of the cached JSON within
 * RBAppConstants.kJsonCacheLimit, and a failing request. Each test serves its own list before
 * startGame.
 */
package com.ceerkgames.cyclus;

import static com.ceerkgames.cyclus.Campaigns.campaign;
import static com.ceerkgames.cyclus.Campaigns.logged;
import static com.ceerkgames.cyclus.Campaigns.serve;
import static com.ceerkgames.cyclus.Campaigns.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import it.galsatia.redbitsdk.RBAppConstants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadCampaignsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private File saved(String campaignId) {
        return new File(context.getFilesDir(), campaignId);
    }

    @Test
    public void startLoadsCampaignsCachesJsonAndSavesPictures() throws Exception {
        serve(campaign("blue", "1", 3, "blue"), campaign("paused", "0", 1, "green"));
        startGame();

        assertTrue(prefs.getString("CACHED_JSON", "").contains("\"paused\""));
        // The portrait sample is 360 px high and the landscape one 240, so the height tells which
        // one was saved.
        assertEquals(360, BitmapFactory.decodeFile(saved("blue").getPath()).getHeight()); // portrait
        assertTrue(logged("cacheAd Ad blue succesfully read"));
        // The status "0" campaign stays in the cached JSON but gets no picture.
        assertFalse(saved("paused").exists());
    }

    @Test
    public void landscapeScreenSavesLandscapePicture() throws Exception {
        // Switches the screen to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("land");
        serve(campaign("blue", "1", 3, "blue"));
        startGame();

        assertEquals(240, BitmapFactory.decodeFile(saved("blue").getPath()).getHeight());
    }

    @Test
    public void skipsInstalledAppsKeepsFiveAndDownloadsNothingOutsideFilesDir() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        // Seven status "1" campaigns. The one whose protocol names an installed package is left
        // out. "../escape" and "" do not name a file of their own inside filesDir and are refused
        // with a log line. A cap keeps d from being saved.
        serve(campaign("installed", "1", 1, "blue"), campaign("../escape", "1", 1, "blue"), campaign("", "1", 1, "blue"),
                campaign("a", "1", 1, "blue"), campaign("b", "1", 1, "blue"), campaign("c", "1", 1, "blue"),
                campaign("d", "1", 1, "blue"));
        startGame();

        assertFalse(saved("installed").exists());
        assertFalse(saved("../escape").exists());
        assertTrue(logged("Invalid campaign id"));
        assertTrue(saved("a").exists() && saved("b").exists() && saved("c").exists());
        assertFalse(saved("d").exists()); // the sixth status "1" campaign
    }

    @Test
    public void cachedJsonIsReusedWithinTheLimitAndSavedPicturesKept() throws Exception {
        serve(campaign("blue", "1", 3, "blue"));
        startGame();
        serve(campaign("green", "1", 3, "green"));
        // Backdates the download to 60000 ms inside the 86400000 ms limit, so the next start still
        // treats the cached blue list as fresh and ignores the served green one.
        long downloaded = System.currentTimeMillis() - RBAppConstants.kJsonCacheLimit + 60000;
        prefs.edit().putLong("CACHED_JSON_DATE", downloaded).commit();

        startGame();
        assertTrue(logged("Using cached ads JSON"));
        assertTrue(logged("Picture already saved"));
        assertFalse(saved("green").exists());
        assertEquals(downloaded, prefs.getLong("CACHED_JSON_DATE", 0)); // using the cache keeps its date

        // One millisecond past the limit forces a new request, which gets the green list and saves
        // its picture.
        prefs.edit().putLong("CACHED_JSON_DATE", System.currentTimeMillis() - RBAppConstants.kJsonCacheLimit - 1).commit();
        startGame();
        assertTrue(saved("green").exists());
    }

    @Test
    public void serviceThatFailsLeavesNoCampaigns() throws Exception {
        // With campaigns.json gone the server answers 404 and the request returns null, so nothing
        // is cached. The pause and resume cycles then run with no campaigns at all.
        new File(Campaigns.FOLDER, "campaigns.json").delete();
        startGame().pause().resume().pause().resume();

        assertEquals("", prefs.getString("CACHED_JSON", ""));
        assertTrue(logged("ServerRequestAsyncTask::doInBackground"));
    }
}
