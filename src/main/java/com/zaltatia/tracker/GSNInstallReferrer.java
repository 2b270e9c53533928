/*
 * Receives the install-referrer broadcast and, when the intent's action is
 * com.android.vending.INSTALL_REFERRER, hands its referrer extra to GSNReferrer.onInstallReferrer
 * for storage.
 */
package com.zaltatia.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GSNInstallReferrer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer onReceiver");
        // Any exception thrown while reading the intent or saving the referrer is logged and
        // swallowed, so onReceive returns normally.
        try {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                Log.i(GSNTracker.SDK_VERSION, "GSNInstallReferrer " + intent.getStringExtra("referrer"));
                GSNReferrer.onInstallReferrer(context, intent.getStringExtra("referrer"));
            }
        } catch (Exception e) {
            Log.e(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer Error " + e.getMessage());
        }
    }
}
