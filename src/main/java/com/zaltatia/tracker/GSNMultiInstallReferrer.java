/*
 * Receives the install-referrer broadcast and, unless the referrer contains tracker=gsn, forwards
 * the same intent to the other receivers this app declares for that action, creating each one by
 * reflection. In either case it then passes the referrer to GSNReferrer.onInstallReferrer when the
 * action matches. The two phases have separate try blocks, so a failure while forwarding does not
 * stop the referrer from being saved.
 */
package com.zaltatia.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class GSNMultiInstallReferrer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer onReceiver");
        // Starts as an empty string so the indexOf check and the save step still work when the
        // intent or its referrer extra is absent.
        String referrer = "";
        if (intent != null && intent.getStringExtra("referrer") != null) {
            referrer = intent.getStringExtra("referrer");
        }
        try {
            if (referrer.indexOf("tracker=gsn") == -1) {
                Log.i(GSNTracker.SDK_VERSION, "source from other");
                List<ResolveInfo> rInfo = context.getPackageManager().queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
                for (ResolveInfo ri : rInfo) {
                    String action = intent.getAction();
                    // Forwarding is limited to receivers in this package, only for the referrer
                    // action, and skips this class by name so the broadcast is not passed back
                    // into itself.
                    if (ri.activityInfo.packageName.equals(context.getPackageName())
                            && "com.android.vending.INSTALL_REFERRER".equals(action)
                            && !this.getClass().getName().equals(ri.activityInfo.name)) {
                        Log.i(GSNTracker.SDK_VERSION, "broadcast onReceive: class: " + ri.activityInfo.name);
                        // Each target gets a fresh instance from its no-argument constructor; a
                        // Throwable from one target is logged and the loop continues with the
                        // next.
                        try {
                            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(context, intent);
                        } catch (Throwable t) {
                            Log.e(GSNTracker.SDK_VERSION, "error in BroadcastReceiver " + ri.activityInfo.name, t);
                        }
                    }
                }
            } else {
                Log.i(GSNTracker.SDK_VERSION, "source from gsn");
            }
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION, "referrer error " + e.getMessage());
        }

        // Runs whatever the source was, so referrers tagged tracker=gsn and forwarded ones are
        // both stored.
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.android.vending.INSTALL_REFERRER")) {
                    Log.i(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer " + referrer);
                    GSNReferrer.onInstallReferrer(context, referrer);
                }
            }
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION, "GSNMultiInstallReferrer Error " + e.getMessage());
        }
    }
}
