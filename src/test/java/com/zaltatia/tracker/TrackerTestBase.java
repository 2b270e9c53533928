/*
 * Base class shared by the tracker tests. Before each test, resetServerAndDevice empties the
 * server's request list, restores the Result 1 reply, and fixes the Android ID and Wi-Fi address
 * that requests report. Tests then call launch and make tracker calls. replies waits for the
 * handled replies and reads back what was sent, and decode and assertSigned check field values.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import statistics.StatisticsServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the statistics stand-in on this machine and points gsn.tracker.test.server at it before
 * GSNTracker is first used, so that changeLocalURL(LOCAL_TEST) sends there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    /**
     * Every test and subclass shares this server, so its request list and reply body are reset
     * before each test.
     */
    static final StatisticsServer SERVER = startServer();

    /**
     * The Activity from the latest launch; tests call finish on it.
     */
    protected Activity activity;

    private static StatisticsServer startServer() {
        try {
            StatisticsServer server = new StatisticsServer(0);
            System.setProperty("gsn.tracker.test.server", "http://127.0.0.1:" + server.getPort());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void resetServerAndDevice() throws IOException {
        // Clearing the list keeps replies(n) counting from zero in each test.
        SERVER.getRequests().clear();
        SERVER.setBody("{\"Result\":1}");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device42");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
    }

    /** A game's launch: its Activity, then initTracker and the test server. */
    protected void launch() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // Each launch calls initTracker again, and tests show the new tracker has lost settings
        // such as setAppInfo, so they must be repeated after it.
        GSNTracker.initTracker(activity);
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
    }

    /** Waits until the library has logged n messages starting with prefix, idling the main looper. */
    protected static void await(String prefix, int n) {
        // Gives up after ten seconds, and the final assert then fails with the prefix as its
        // message.
        long end = System.currentTimeMillis() + 10000;
        while (count(prefix) < n && System.currentTimeMillis() < end) {
            // Idling runs the reply callbacks posted to the main looper, and the sleep gives the
            // background request thread time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertEquals(prefix, n, count(prefix));
    }

    private static long count(String prefix) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    /** Waits for n handled replies, then gives the stand-in's requests as path and query maps. */
    protected static List<Map<String, String>> replies(int n) {
        // Waiting on onResponseService log lines rather than on the server ensures the tracker has
        // handled each reply before the test inspects its effects.
        await("onResponseService", n);
        List<Map<String, String>> requests = new ArrayList<>();
        for (String request : SERVER.getRequests()) {
            Map<String, String> query = new HashMap<>();
            // Splits on the first ? only. Values stay raw, so spaces show as + and JSON stays
            // percent-encoded until decode.
            String[] parts = request.split("\\?", 2);
            query.put("path", parts[0]);
            for (String pair : parts[1].split("&")) {
                String[] kv = pair.split("=", 2);
                // A key with no = maps to an empty string.
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            requests.add(query);
        }
        // Also fails if more requests arrived than expected, such as an unexpected ALIVE.
        assertEquals(n, requests.size());
        return requests;
    }

    protected static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Asserts sig = MD5(fields + last 6 chars of actiontime + actiontype), in lowercase hex. */
    protected static void assertSigned(Map<String, String> request, String fields) throws Exception {
        String time = request.get("actiontime");
        // For example, fields partnergamedevice42 with an actiontime ending 123456 and actiontype
        // INSTALL hash the text partnergamedevice42123456INSTALL.
        String text = fields + time.substring(time.length() - 6) + request.get("actiontype");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, so the hex is always 32 characters long.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), request.get("sig"));
    }
}
