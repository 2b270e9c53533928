/*
 * Stores the install referrer in the private gsn_tracker_sdk preferences the first time one
 * arrives and reports the install once through GSNTracker.install; getInstallReferrer reads the
 * stored value back.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GSNReferrer {
    public final static String GSN_TRACKER_PREF = "gsn_tracker_sdk";
    public final static String KEY_REFERRER = "gsn_tracker_sdk_referrer";

    public static void onInstallReferrer(Context context, String referrer){
        SharedPreferences preferences = context.getSharedPreferences(GSN_TRACKER_PREF, Context.MODE_PRIVATE);
        boolean saveSuccess = false;
        if (preferences != null) {
            String savedReferrer = preferences.getString(KEY_REFERRER, "");
            // First write wins: a referrer is saved only while the stored value is empty, so later
            // broadcasts are ignored, and GSNTracker.install runs only in the call that saved.
            if (savedReferrer.equalsIgnoreCase("")) {
                saveSuccess = true;
                Log.i("GSNTracker", "Save Install Referrer : " + context.getPackageName() + " : " + referrer);
                preferences.edit().putString(KEY_REFERRER, referrer).apply();
            }
        }
        if (saveSuccess) {
            GSNTracker.install(referrer);
        }
    }

    /**
     * Reads the same preference file through the context GSNTracker.getActivity() returns, giving
     * an empty string when nothing was saved.
     */
    public static String getInstallReferrer() {
        String savedReferrer = "";
        SharedPreferences preferences = GSNTracker.getActivity().getSharedPreferences(GSN_TRACKER_PREF, Context.MODE_PRIVATE);
        if (preferences != null) {
            savedReferrer = preferences.getString(KEY_REFERRER, "");
        }
        return savedReferrer;
    }
}
