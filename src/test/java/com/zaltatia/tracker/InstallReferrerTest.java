/*
 * Checks how the two install-referrer receivers handle Play's INSTALL_REFERRER broadcast. deliver
 * hands a built intent to the registered receiver of the chosen class. handedOn counts the log
 * lines written when a referrer reaches GSNInstallReferrer. The tests show that the first referrer
 * is stored, that later ones are ignored, and that the stored one is sent once as a SOURCE
 * request.
 */
package com.zaltatia.tracker;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InstallReferrerTest extends TrackerTestBase {

    /** Android's INSTALL_REFERRER broadcast, handed to the receiver that the manifest declares. */
    private static void deliver(Class<?> receiver, String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
        // Only receivers of exactly the given class get the intent, so each receiver can be tested
        // on its own.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(intent)) {
            if (r.getClass() == receiver) {
                r.onReceive(app, intent);
            }
        }
    }

    private static long handedOn() {
        // Counts the GSNInstallReferrer onReceive log lines, so each referrer passed on from the
        // multi receiver adds one.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.equals("GSNInstallReferrer onReceiver")).count();
    }

    @Test
    public void multiReceiverSavesTheReferrerAndHandsItOnUnlessItIsOurs() {
        launch();
        deliver(GSNMultiInstallReferrer.class, "utm_source=ads&tracker=gsn");
        assertEquals("utm_source=ads&tracker=gsn", GSNReferrer.getInstallReferrer());
        // This referrer carries tracker=gsn, so the multi receiver keeps it and does not pass it
        // on.
        assertEquals(0, handedOn());

        deliver(GSNMultiInstallReferrer.class, "utm_source=shop");
        assertEquals(1, handedOn());
        // The foreign referrer is passed on but does not replace the saved one, and only the first
        // referrer's SOURCE request was sent.
        assertEquals("utm_source=ads&tracker=gsn", GSNReferrer.getInstallReferrer());
        assertEquals(1, replies(1).size());
    }

    @Test
    public void referrerIsSavedOnceAndSentAsSource() {
        launch();
        deliver(GSNInstallReferrer.class, "utm_source=first");
        deliver(GSNInstallReferrer.class, "utm_source=second");

        assertEquals("utm_source=first", GSNReferrer.getInstallReferrer());
        List<Map<String, String>> sent = replies(1);
        assertEquals("SOURCE", sent.get(0).get("actiontype"));
        assertEquals("{\"Source\":\"utm_source=first\"}", decode(sent.get(0).get("sourceinfo")));
    }
}
