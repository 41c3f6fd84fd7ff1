package com.ceerkgames.cyclus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.campaignmanagement.AdManager;

/**
 * Stands for the game's activity: the game itself is no part of this project.
 * It joins the SDK's AdManager to the activity's life.
 */
public class RunnerActivity extends Activity {
    public static Handler ViewHandler = new Handler(Looper.getMainLooper());

    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RBActivityManager.getInstance().setActivity(this);
        adManager = new AdManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.showInterstitialIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("ON_PAUSE_TIME", System.currentTimeMillis()).commit();
    }
}
