/*
 * Saves one campaign's picture under the given files folder, in a file named by the campaign id,
 * on a background thread. On success it then tells AdManager through cacheAd, on the main thread.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Boolean> {
    private AdManager adManager;
    private String campaignId;
    private File picFile;

    public DownloadImageAsyncTask(AdManager adManager, String campaignId, String filesDir) {
        this.adManager = adManager;
        this.campaignId = campaignId;
        this.picFile = new File(filesDir, campaignId);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try (FileOutputStream out = new FileOutputStream(picFile)) {
            // Only the first URL passed to execute is fetched, and a non-200 answer also lands in
            // the catch as an IOException.
            ServerRequestAsyncTask.get(urls[0], out);
            return true;
        } catch (IOException e) {
            Log.i("redbit", "DownloadImageAsyncTask::doInBackground " + e);
            picFile.delete(); // a part of a picture is not a saved picture
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved)
            adManager.cacheAd(campaignId);
    }
}
