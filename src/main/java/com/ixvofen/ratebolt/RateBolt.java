package com.ixvofen.ratebolt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * -- RateBolt --
 * Decides when the rate prompt may be shown and forwards rating and feedback requests
 */
public class RateBolt {

    String appKey = "";
    Context context;
    boolean isInitialised = false;
    FeedbackClient feedback;
    boolean log = false;

    //this variable is static so that its the same for each RateBolt instance
    static boolean isIncrementCounterEnabled = true;

    /**
     * Constructor method
     * @param context context used for preferences and connectivity checks
     * @param appKey app unique key
     */
    public RateBolt(Context context, String appKey) {
        if (isInitialised)
            return;
        isInitialised = true;
        this.appKey = appKey;
        this.context = context;
        feedback = new FeedbackClient(this.context, this.appKey);
    }

    /**
     * Disable auto counter increment
     * counter needs to be incremented manually
     */
    public static void disableAutoCounterIncrement()
    {
        // This is static, so it applies to every instance, and nothing here sets it back to true.
        isIncrementCounterEnabled = false;
    }

    public static void incrementCounter(Context context) {
        int x = PrefsHelper.getPrefInt("rateshowafter", context);
        x += 1;
        PrefsHelper.setPrefInt(x, "rateshowafter", context);
    }

    static boolean canShowWithFrequency(Context context, int showAfter, int frequency, boolean skipWhenUnset, boolean log) {
        //if initial delay accomplished
        if (PrefsHelper.getPrefInt("rateshowafter", context) >= showAfter) {
            // A negative "rate" marks the frequency counter as unset. Callers passing
            // skipWhenUnset get no prompt until it is set; others start it at 0 here.
            if (PrefsHelper.getPrefInt("rate", context) < 0) {
                if (skipWhenUnset)
                    return false;
                else
                    PrefsHelper.setPrefInt(0, "rate", context);//reset the frequency counter
            }
            //-------------rate logic----------
            if (frequency == 0)
                return true;

            //-------- this is frequency logic:
            if (PrefsHelper.getPrefInt("rate", context) % frequency == 0) {//show on every frequency-th call
                PrefsHelper.setPrefInt(PrefsHelper.getPrefInt("rate", context) + 1, "rate", context);
                return true;
            } else {
                // The logged value is the remainder before this call's increment.
                if (log)
                    Log.v("RateBolt", "Frequency delay. Will show after: " + PrefsHelper.getPrefInt("rate", context) % frequency);

                PrefsHelper.setPrefInt(PrefsHelper.getPrefInt("rate", context) + 1, "rate", context);
                return false;
            }

        } else {
            if (log)
                Log.v("RateBolt", "Initial delay. Will show after: " + (showAfter - PrefsHelper.getPrefInt("rateshowafter", context)));

            // With auto increment disabled, "rateshowafter" grows only through incrementCounter,
            // so the initial delay never ends unless the app calls it.
            if(isIncrementCounterEnabled)
                incrementCounter(context);

            return false;
        }
    }

    static boolean apiKeyCorrect(String apiKey) {
        if (apiKey == null)
            return false;
        else if (apiKey.length() > 20)//api key must be longer than 20 characters
            return true;
        else
            return false;
    }


    public static boolean isInternetAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Enable debug logging
     * @param status true to enable logging
     */
    public void setLog(boolean status)
    {
        this.log = status;
        feedback.debug = status;
    }

    void sendRatingReq() {
        // Offline requests are dropped, not queued.
        if (isInternetAvailable(this.context))
            feedback.sendRatingRequest();
    }

    void sendFeedbackReq() {
        if (isInternetAvailable(this.context))
            feedback.sendFeedbackRequest();
    }

    void sendRating(int rating) {
        if (isInternetAvailable(this.context))
            feedback.sendRating(rating);
    }

    void sendFeedback(String feedbackText) {
        if (isInternetAvailable(this.context))
            feedback.sendFeedback(feedbackText);
    }

    /**
     * Disable sending analytics
     */
    public void disableAnalytics() {
        feedback.setAnalyticsDisabled(true);
    }

    /**
     * Enables sending analytics
     * @see RateBolt#disableAnalytics() 
     */
    public void enableAnalytics() {
        feedback.setAnalyticsDisabled(false);
    }


    boolean isConnected() {
        if (!apiKeyCorrect(appKey))
            return false;
        else if (!isInternetAvailable(context))
            return false;
        else
            return true;
    }
}
