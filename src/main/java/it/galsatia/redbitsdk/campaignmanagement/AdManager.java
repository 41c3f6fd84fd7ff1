/*
 * Loads cross-promotion interstitial campaigns and shows one of them as a full-screen dialog. The
 * campaigns come either from a JSON array cached in the default SharedPreferences or, if that
 * cache is missing or expired, from a server request started in the constructor. parseJson filters
 * the campaigns into _adList and makes sure each one's image is on disk, and cacheAd attaches the
 * image file to its Ad. showInterstitialIfNeeded then applies the pause, first-run and time rules,
 * picks an ad with getInterstitialToShow and posts showInterstitial to RunnerActivity.ViewHandler.
 * Repeat counters, the last-shown timestamp and the first-execution flag all live in the same
 * preferences, so they persist across launches.
 */
package it.galsatia.redbitsdk.campaignmanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ceerkgames.cyclus.R;
import com.ceerkgames.cyclus.RunnerActivity;

import it.galsatia.redbitsdk.RBActivityManager;
import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RBUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class AdManager {
    /**
     * Set while a dialog is up, or about to be posted, and cleared by the close button, a
     * confirmed tap or a cancel; showInterstitialIfNeeded does nothing while it is true, so
     * interstitials never stack.
     */
    private boolean interstitialOnScreen = false;

    /**
     * Campaigns kept by parseJson in server order; getInterstitialToShow relies on this order
     * because it takes the first eligible entry.
     */
    private ArrayList<Ad> _adList;
    /**
     * Caps how many status "1" campaigns parseJson keeps from one JSON array.
     */
    public static final int MAX_LIST_COUNTER = 5;
    /**
     * Prefix of the per-campaign preference keys that count how often each campaign has been
     * shown; the campaign id is appended to it.
     */
    public static final String REPEAT_COUNTER_TAG = "REPEAT_COUNTER_";
    /**
     * Preference key for the time, in milliseconds, when an interstitial was last picked through a
     * valid repeat counter.
     */
    public static final String TIMESTAMP_TAG = "TIMESTAMP";
    public static final String CACHED_JSON_TAG = "CACHED_JSON";
    public static final String FIRST_EXECUTION_TAG = "FIRST_EXECUTION";

    private Activity activity;


    /**
     * The cache is used only when a stored date exists, the current time is still before that date
     * plus kJsonCacheLimit, and the stored JSON is non-empty; otherwise a fresh request is
     * started.
     */
    public AdManager(Activity redBitActivity) {
        this.activity = redBitActivity;

        _adList = new ArrayList<Ad>();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        long cachedJsonDate = settings.getLong("CACHED_JSON_DATE", 0);
        String json = settings.getString(CACHED_JSON_TAG, "");
        if (cachedJsonDate!=0 && System.currentTimeMillis() < cachedJsonDate + RBAppConstants.kJsonCacheLimit && !json.isEmpty()) {
            RBUtils.debugLog("AdManager::AdManager Using cached ads JSON");
            Log.i("redbit", "AdManager::AdManager Using cached ads JSON");
            // parseJson stores the JSON again through cacheJson, which stamps CACHED_JSON_DATE
            // with the current time.
            parseJson(json);
            // Writing back the original date undoes the new stamp from parseJson, so reusing the
            // cache never extends its lifetime past kJsonCacheLimit.
            settings.edit().putLong("CACHED_JSON_DATE", cachedJsonDate).commit(); // the cache keeps the date of its download
        }
        else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Stays 0 if the package lookup fails, so the request still goes out with v=0.
            int versionCode = 0;
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                RBUtils.debugLog("AdManager::AdManager " + e.getMessage());
                Log.i("redbit", "AdManager::AdManager " + e.getMessage());
            }

            // build the service URL
            StringBuilder urlBuilder = new StringBuilder();
            // The query reports OS level, language, screen size in pixels, app version and ISO3
            // country, so the server can tailor the campaign list to the device.
            urlBuilder.append("https://cloud.example/service/1/?").
                    append("os_ver=").append(Build.VERSION.SDK_INT).append("&").
                    append("os=").append("AND").append("&").
                    append("c=").append("YOUR_APP_CODE").append("&").
                    append("l=").append(Locale.getDefault().getLanguage()).append("&").
                    append("sdk_ver=").append("1.1.3").append("&").
                    append("h=").append(metrics.heightPixels).append("&").
                    append("w=").append(metrics.widthPixels).append("&").
                    append("v=").append(versionCode).append("&").
                    append("cmd=").append("interstitial").append("&").
                    append("country=").append(Locale.getDefault().getISO3Country());
            // No ads exist until the request's result is handled, so showInterstitialIfNeeded
            // skips showing while _adList is empty.
            new ServerRequestAsyncTask(this).execute(urlBuilder.toString());
        }
    }

    /**
     * A null argument is ignored. Any exception, including malformed JSON, is logged and stops
     * processing, and ads added before the failure stay in the list.
     */
    public void parseJson(String jsonStr) {
        if (jsonStr!=null) {

            RBUtils.debugLog(jsonStr);

            try {
                // Parsing comes before cacheJson, so text that is not a valid JSON array throws
                // here and is never cached.
                JSONArray jsonArr = new JSONArray(jsonStr);

                //save the json in cache
                cacheJson(jsonStr);

                // Counts down once for each status "1" campaign kept. For example, with six status
                // "1" entries the loop stops after the fifth, but entries with other non-zero
                // statuses seen before that are still added.
                int status1counter = MAX_LIST_COUNTER;
                for (int i = 0; i < jsonArr.length(); i++) {
                    // skip campaigns not to be shown
                    if (!jsonArr.getJSONObject(i).getString("status").equals("0") && !isPackageInstalled(jsonArr.getJSONObject(i).getString("protocol"))) {
                        // Status "0" campaigns and campaigns whose protocol names an installed
                        // package were already excluded by the condition above.
                        if (jsonArr.getJSONObject(i).getString("status").equals("1")) {
                            status1counter--;
                        }
                        _adList.add(new Ad(jsonArr.getJSONObject(i)));
                        if (status1counter == 0)
                            break;
                    }
                }

                RBUtils.debugLog(_adList.toString());
                Log.i("redbit", _adList.toString());

                // cache each image (portrait or landscape)
                String campaignId;
                File picFile;
                // Each image is saved under the files directory with the campaign id as its file
                // name, so an id that already has a file is reused and not downloaded again.
                for (Ad ad : _adList) {
                    String filesDir = activity.getFilesDir().getAbsolutePath();
                    campaignId = ad.get_campaignId();
                    // Rejects ids that would resolve outside the files directory, such as ones
                    // containing "..", before they are used as file names.
                    if (!isInFilesDir(campaignId)) {
                        RBUtils.debugLog("AdManager::parseJson Invalid campaign id. Skipping download");
                        Log.i("redbit", "AdManager::parseJson Invalid campaign id. Skipping download");
                        continue;
                    }
                    picFile = new File(filesDir + "/" + campaignId);
                    if (picFile.exists()) {
                        RBUtils.debugLog("AdManager::parseJson Picture already saved. Skipping download");
                        Log.i("redbit", "AdManager::parseJson Picture already saved. Skipping download");
                        cacheAd(ad.get_campaignId());
                    }
                    else {
                        // The image variant follows the orientation at parse time, so only that
                        // one image is downloaded for a campaign.
                        new DownloadImageAsyncTask(this, campaignId, filesDir).
                                execute(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ad.get_imageUrlLandscape() : ad.get_imageUrlPortrait());
                    }
                }
            } catch (Exception e) {
                RBUtils.debugLog("AdManager::parseJson " + e.getMessage());
                Log.i("redbit", "AdManager::parseJson " + e.getMessage());
            }
        }
    }

    /**
     * Resolves the id against the canonical files directory and requires the result to sit
     * strictly inside it. "abc" passes, "../abc" resolves to the parent and fails, and "."
     * resolves to the directory itself, which lacks the trailing separator and fails. Null, empty
     * and unresolvable ids return false.
     */
    private boolean isInFilesDir(String campaignId) {
        if (campaignId == null || campaignId.isEmpty()) {
            return false;
        }
        try {
            String dir = activity.getFilesDir().getCanonicalPath();
            String path = new File(dir, campaignId).getCanonicalPath();
            return path.startsWith(dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Attaches the on-disk image to the first ad with a matching id. Until picFile is set,
     * canShowInterstitial rejects the ad whenever image caching is considered. The log line is
     * written even if no ad matched.
     */
    public void cacheAd(String _campaignId) {
        for (Ad ad : _adList) {
            if (ad.get_campaignId().equals(_campaignId) && isInFilesDir(_campaignId)) {
                ad.picFile = new File(activity.getFilesDir().getAbsolutePath() + "/" + _campaignId);
                break;
            }
        }
        RBUtils.debugLog("AdManager::cacheAd Ad " + _campaignId + " succesfully read.");
        Log.i("redbit", "AdManager::cacheAd Ad " + _campaignId + " succesfully read.");
    }

    /**
     * First pass: the first status 1 ad that has an image, whose app is absent and whose repeat
     * counter is below its limit. Only this path advances the counter and sets the timestamp, and
     * the counter advances only while the network is available.
     */
    public Ad getInterstitialToShow() {
        Ad ad = null;
        ArrayList<Ad> tempAdList = new ArrayList<>();
        for (Ad a : _adList) //If the image is cached, the app is not installed and the repeat counter is still valid
            if (a.get_status() == 1 && canShowInterstitial(a,true, true, true)) //Save a reference to it for further processing
                tempAdList.add(a);
        if (tempAdList.size() > 0) { // if there is at least one interstitial with a valid repeat counter
            ad = tempAdList.get(0);
            if (RBActivityManager.getInstance().isNetworkAvailable())
                shiftRepeatCounter(ad); // shift the repeat counter for the next exection
            setTimestamp();
        } else {   // else select randomly among the interstitials whose repeat counter is exhausted
            // tempAdList is still empty here, so this pass collects only ads that failed on the
            // repeat counter alone and picks one at random, without touching the counter or the
            // timestamp.
            for (Ad a : _adList) //If the image is cached and the app is not installed, ignoring the repeat counter
                if (a.get_status() == 1 && canShowInterstitial(a,true, true, false)) //Save a reference to it for further processing
                    tempAdList.add(a);
            if (tempAdList.size() > 0) {
                Random r = new Random();
                ad = tempAdList.get(r.nextInt(tempAdList.size()));
            }
        }

        return ad;
    }

    /**
     * Any package the PackageManager cannot resolve counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = activity.getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Deletes every key starting with REPEAT_COUNTER_TAG, including counters for campaigns no
     * longer in _adList, so every campaign starts again from a count of 0.
     */
    private void resetRepeatValues(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        Map<String,?> entries = sharedPref.getAll();
        for(Map.Entry<String, ?> entry: entries.entrySet()){
            String currentKey = entry.getKey();
            if(currentKey.indexOf(REPEAT_COUNTER_TAG) == 0){
                editor.remove(currentKey);
                RBUtils.debugLog("AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
                Log.i("redbit", "AdManager::resetRepeatValues cacheAd Map values: " + entry.getKey());
            }
        }
        editor.commit();
    }

    /**
     * Image caching is ignored here, so an ad whose image is not yet on disk but has counts left
     * still prevents a reset. With no eligible status 1 ads at all, the result is true.
     */
    private boolean areAllRepeatCountersCapped(){
        boolean allCapped = true;
        for (Ad a : _adList) //If the app is not installed and the repeat counter is still valid
            if (a.get_status() == 1 && canShowInterstitial(a, false, true, true)) {
                allCapped = false;
                break;
            }
        return allCapped;
    }

    private boolean isRepeatValueCapped(ArrayList<Ad> tempAdList){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        for(Ad ad: tempAdList) {
            int repeatCount = sharedPref.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(),0);
            if(repeatCount < ad.get_repeat())
                        return false;
        }
        return true;
    }

    /**
     * Stores the incremented count only while it stays within the campaign's repeat limit. With a
     * limit of 3, a stored 2 becomes 3, while a stored 3 would become 4, so the method returns
     * false and leaves the stored value alone.
     */
    private boolean shiftRepeatCounter(Ad ad) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        int repeatCount = sharedPref.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(),0);
        repeatCount++; // increment the repeat count
        if (repeatCount > ad.get_repeat()) // if the counter exceedes the repeat value, leave it unchanged
        {
            return false;
        }
        else {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), repeatCount);
            editor.commit();

            return true;
        }
    }

    /**
     * A stored 0 means no timestamp was ever set. Otherwise 1,800,000 ms, that is 30 minutes, must
     * pass before another interstitial may be shown.
     */
    private boolean isTimeOver() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        long oldTimestamp = sharedPref.getLong(TIMESTAMP_TAG, 0);

        return (oldTimestamp == 0) || (System.currentTimeMillis() > oldTimestamp + 1800000L);
    }

    private void setTimestamp() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Writes the flag only once; later calls find it already false and do nothing.
     */
    public void setFirstExecution(){
        if(isFirstExecution()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(FIRST_EXECUTION_TAG, false);
            editor.commit();
        }
    }

    private boolean isFirstExecution() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPref.getBoolean(FIRST_EXECUTION_TAG, true);
    }

    /**
     * Both values go into one editor and one commit, so the JSON and its date are saved together.
     */
    private void cacheJson(String json) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CACHED_JSON_TAG, json);

        // save the date the json was cached
        editor.putLong("CACHED_JSON_DATE", System.currentTimeMillis());

        editor.commit();
    }

    /**
     * Nothing happens within 120 seconds after the stored ON_PAUSE_TIME or while an interstitial
     * is flagged as on screen.
     */
    public void showInterstitialIfNeeded() {
        Log.i("redbit", "AdManager::showInterstitialIfNeeded start");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        long pauseTimeStamp = sharedPref.getLong("ON_PAUSE_TIME", 0);
        long currentTime = System.currentTimeMillis();

        if (!((currentTime < pauseTimeStamp + 120*1000) ||
                (this.interstitialOnScreen))) {
            // The first qualifying call only clears the first-execution flag, so no interstitial
            // appears on the very first run.
            if (isFirstExecution()) {
                setFirstExecution();
            } else if (isTimeOver() && _adList.size() != 0) {
                    // Once every eligible campaign has reached its limit, all counters are cleared
                    // so that the first-pass selection can work again.
                    if(areAllRepeatCountersCapped()) resetRepeatValues();
                    final Ad adToShow = getInterstitialToShow();
                    if (adToShow != null) {
                        // The delay is read from preferences and defaults to 1500 ms.
                        // interstitialOnScreen is set only when the runnable runs, so it stays
                        // false during the delay.
                        RunnerActivity.ViewHandler.postDelayed(new Runnable() {
                                                                   public void run() {
                                                                       showInterstitial(adToShow);
                                                                       interstitialOnScreen = true;
                                                                   }
                                                               }, sharedPref.getLong("rb_internalInterstitialTimeout", 1500)
                        );
                    } else {
                        RBUtils.debugLog("AdManager::showInterstitialIfNeeded no ad to show");
                        Log.i("redbit", "AdManager::showInterstitialIfNeeded no ad to show");
                    }
                }
        }
    }

    /**
     * Expects picFile to be set, which getInterstitialToShow ensures by always considering image
     * caching.
     */
    private void showInterstitial(final Ad tempCampaign) {
        RBUtils.debugLog("RedBitCocosActivity::showInterstitial entering showInterstitial()");
        Log.i("redbit", "RedBitCocosActivity::showInterstitial entering showInterstitial()");
        FrameLayout mainView = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        final Bitmap bitmap = BitmapFactory.decodeFile(tempCampaign.picFile.getPath());
        final ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int screenOrientation=0;
        // Height over width of the decoded image, used to derive the free dimension from the fixed
        // one.
        float bitmapRatio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
        float screenScaleRatio=0.0f;
        final float buttonDimScaleFactor = 30;
        float buttonDimScaleFactorLandscape = 60;

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                screenOrientation=1;
                // For screens of up to 6 inches the portrait ratio is (586 − 30) / 640 = 0.86875,
                // and the landscape ratio below is 640 / (586 − 60) ≈ 1.2167.
                if (RBActivityManager.getInstance().getScreenInches() <= 6.0) screenScaleRatio = (586.0f-buttonDimScaleFactor)/640.0f;
                else screenScaleRatio = 0.68619794f;
        }
        else {
                screenOrientation=0;
                if (RBActivityManager.getInstance().getScreenInches() <= 6.0) screenScaleRatio = 640.0f/(586.0f-buttonDimScaleFactorLandscape);
                else screenScaleRatio = 1.4573056f;
        }

        // Portrait fixes the width to the screen width times the ratio; landscape fixes the height
        // to the screen height times the ratio. For example, a 1080 px wide portrait screen of up
        // to 6 inches gives a width of 938, and an image 640 wide and 960 high (ratio 1.5) then
        // gets a height of 1407.
        int finalImageWidth = (int)(screenOrientation==1?RBActivityManager.getInstance().getScreenWidth()*screenScaleRatio:RBActivityManager.getInstance().getScreenHeight()*screenScaleRatio/bitmapRatio);
        int finalImageHeight = (int)(screenOrientation==1?RBActivityManager.getInstance().getScreenWidth()*screenScaleRatio*bitmapRatio:RBActivityManager.getInstance().getScreenHeight()*screenScaleRatio);

        imageView.getLayoutParams().width = finalImageWidth;
        imageView.getLayoutParams().height = finalImageHeight;

        final Dialog dial = new Dialog(activity);
        // Clears the flag when the dialog is cancelled, for example with the back key, rather than
        // through the close button.
        dial.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                interstitialOnScreen = false;
            }
        });
        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dial.setContentView(imageView, imageView.getLayoutParams());
        Window window = dial.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window is stretched to match the parent on a transparent background, so the sized
        // image sits centered over the activity.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        dial.show();

        RBUtils.trackCrossPromotion(activity, "Interstitial", tempCampaign.get_protocol(), "View");
        // Load the animation
        Animation transitionIn = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_in);
        // The 800 ms fade and the resource transition run together; false means each animation
        // keeps its own interpolator.
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(800);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(transitionIn);
        imageView.startAnimation(animation);

        // show the close button
        float scale = activity.getResources().getDisplayMetrics().density;

        // One eighth of the image's fixed dimension. Because finalImageWidth is an int, a width of
        // 938 gives 938 / 8 = 117, plus 0.5, truncated to 117.
        int closeButtonSize= (int) ((screenOrientation==1 ? finalImageWidth : finalImageHeight)/8 + 0.5f); // + 0.5f for rounding the next int
        // Android's baseline is 160 dpi, so pixels divided by 160 × density gives inches. At
        // density 3, 117 px is about 0.24 inch, so the floor below raises the size to 0.3 × 3 ×
        // 160 = 144 px.
        float closeButtonInches = closeButtonSize/(160.0f*scale);
        // enforce a minimum close button size
        if (closeButtonInches < 0.3) closeButtonSize=(int) (0.3*scale*160.0);

        // The margins place the button's center on the top-left corner of the centered image; both
        // orientation branches use the same formula.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                closeButtonSize,
                closeButtonSize,
                Gravity.NO_GRAVITY);

        if (screenOrientation==1) {
            params.topMargin = (RBActivityManager.getInstance().getScreenHeight() - finalImageHeight) / 2 - closeButtonSize/2;
            params.leftMargin =  (RBActivityManager.getInstance().getScreenWidth() - finalImageWidth) / 2 - closeButtonSize/2;
        }
        else {
            params.topMargin = (RBActivityManager.getInstance().getScreenHeight() - finalImageHeight) / 2 - closeButtonSize/2;
            params.leftMargin =  (RBActivityManager.getInstance().getScreenWidth() - finalImageWidth) / 2 - closeButtonSize/2;
        }

        final ImageView closeButton = new ImageView(activity);
        closeButton.setLayoutParams(params);
        closeButton.setImageResource(R.drawable.rb_close);

        closeButton.bringToFront();

        // The button is hidden and disabled right away, so a second tap cannot queue another
        // dismiss. The dialog closes 1000 ms later, after the out animation has had time to play.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation transitionOut = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.interstitial_transition_out);
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setInterpolator(new DecelerateInterpolator());
                fadeOut.setDuration(800);

                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fadeOut);
                animation.addAnimation(transitionOut);
                imageView.startAnimation(animation);

                RunnerActivity.ViewHandler.postDelayed(new Runnable() {
                                                           public void run() {
                                                               dial.dismiss();
                                                               interstitialOnScreen = false;
                                                           }
                                                       }, 1000
                );
                closeButton.setVisibility(View.INVISIBLE);
                closeButton.setEnabled(false);
            }
        });

        // A confirmed single tap, not a double tap, records the click, closes the dialog and opens
        // the campaign's store URL in a new task.
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                                                              @Override
                                                              public boolean onSingleTapConfirmed(MotionEvent e) {
                                                                  interstitialOnScreen = false;
                                                                  RBUtils.trackCrossPromotion(activity, "Interstitial", tempCampaign.get_protocol(), "Click");
                                                                  dial.dismiss();
                                                                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tempCampaign.get_storeUrl()));
                                                                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                  activity.startActivity(i);
                                                                  return true;
                                                              }
                                                          }
        );

        // add the close button and enable taps only after a delay
        RunnerActivity.ViewHandler.postDelayed(new Runnable() {
                                                             // For the first 2000 ms there is neither a close
                                                             // button nor a touch listener, so taps on the image
                                                             // do nothing. After that, the listener returns the
                                                             // inverse of the detector's result.
                                                             public void run() {
                                                                 dial.addContentView(closeButton, params);
                                                                 imageView.setOnTouchListener(new View.OnTouchListener() {
                                                                     @Override
                                                                     public boolean onTouch(View v, MotionEvent event) {
                                                                         return !gestureDetector.onTouchEvent(event);
                                                                     }
                                                                 });
                                                             }
                                                         }, 2000
        );

        RBUtils.debugLog("RedBitCocosActivity::showInterstitial Showing interstitial: " + tempCampaign.toString());
        Log.i("redbit", "RedBitCocosActivity::showInterstitial Showing interstitial: " + tempCampaign.toString());
    }

    /**
     * A missing counter reads as 0, so a campaign with a repeat limit of 0 or less never has a
     * valid counter.
     */
    private boolean validRepeatCounter(Ad ad) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        //If the repeat counter is valid
        RBUtils.debugLog("repeat counter: " + sharedPref.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
        Log.i("redbit", "repeat counter: " + sharedPref.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) + " max: " + ad.get_repeat());
        return sharedPref.getInt(REPEAT_COUNTER_TAG + ad.get_campaignId(), 0) < ad.get_repeat();
    }

    /**
     * Each flag turns on one check, and the ad passes only if none of the enabled checks fails: a
     * missing image, an installed app, or an exhausted repeat counter.
     */
    private boolean canShowInterstitial(Ad ad, boolean considerImageCaching, boolean considerAppInstallation, boolean considerRepeatCounter){
        return !((considerImageCaching && ad.picFile==null) || (considerAppInstallation && isPackageInstalled(ad.get_protocol())) || (considerRepeatCounter && !validRepeatCounter(ad)));
    }

}
