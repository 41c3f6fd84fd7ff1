package it.galsatia.redbitsdk;

import android.app.Activity;
import android.util.Log;

public class RBUtils {
    public static void debugLog(String message) {
        Log.d("redbit", message);
    }

    // No analytics service is named by the SDK: the cross-promotion event goes to the log.
    public static void trackCrossPromotion(Activity activity, String category, String app, String action) {
        Log.i("redbit", "RBUtils::trackCrossPromotion " + category + " " + app + " " + action);
    }
}
