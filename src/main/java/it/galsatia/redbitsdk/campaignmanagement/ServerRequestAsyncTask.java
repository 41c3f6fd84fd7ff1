/*
 * Fetches the campaigns JSON for AdManager. doInBackground reads the whole body of the first URL
 * as UTF-8 text off the main thread, and onPostExecute hands it to parseJson on the main thread.
 * The static get is also used by DownloadImageAsyncTask, which streams a picture straight into a
 * file.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerRequestAsyncTask extends AsyncTask<String, Void, String> {
    private AdManager adManager;

    public ServerRequestAsyncTask(AdManager adManager) {
        this.adManager = adManager;
    }

    // GET the URL and copy its body to out
    static void get(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            get(urls[0], body);
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.i("redbit", "ServerRequestAsyncTask::doInBackground " + e);
            // A failed request still reaches parseJson, as null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        adManager.parseJson(result);
    }
}
