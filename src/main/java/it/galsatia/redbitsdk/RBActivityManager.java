/*
 * Keeps one shared RBActivityManager that holds the game's Activity, which RunnerActivity hands
 * over in onCreate. It answers device questions through that activity: whether a network is
 * connected, and the display's full size in pixels and inches. Every query reads the stored
 * activity, so setActivity must run before any of them.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class RBActivityManager {
    private static RBActivityManager instance;

    private Activity activity;

    public static synchronized RBActivityManager getInstance() {
        if (instance == null)
            instance = new RBActivityManager();
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private DisplayMetrics getRealMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public int getScreenWidth() {
        return getRealMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getRealMetrics().heightPixels;
    }

    public double getScreenInches() {
        DisplayMetrics metrics = getRealMetrics();
        // Width and height in inches are combined as a diagonal: 1080 px and 1920 px at 480 dpi
        // give 2.25 and 4 inches, about 4.59.
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }
}
