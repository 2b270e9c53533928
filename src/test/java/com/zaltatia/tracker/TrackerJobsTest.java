/*
 * Exercises GSNTracker's network jobs end to end against the local StatisticsServer. Each test
 * launches an activity through TrackerTestBase and calls the public API. It then reads back the
 * recorded requests with replies(n), which first waits for n handled replies. Requests are checked
 * by path, actiontype, field values and the MD5 sig, with the signed fields differing by request
 * kind. The server's reply body, a Result of 0 or 1, steers the tracker between a first-open
 * INSTALL and a later ACTIVE, and the main looper's clock drives the repeated ALIVE requests.
 */
package com.zaltatia.tracker;

import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackerJobsTest extends TrackerTestBase {

    private static void idleSeconds(int seconds) {
        // Advances the main looper's clock by this many seconds and runs every delayed task that
        // falls due, such as the next ALIVE request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void openTrackingSendsInstallUntilResultOneThenActive() throws Exception {
        // A Result of 0 leaves the first open unconfirmed, so the next launch sends INSTALL again.
        SERVER.setBody("{\"Result\":0}");
        launch();
        GSNTracker.setAppInfo("game", "1.0");
        GSNTracker.setPartnerID("partner");
        GSNTracker.sendTracking();
        Map<String, String> install = replies(1).get(0);
        assertEquals("/TrackClickInstall/log_directclient.php", install.get("path"));
        assertEquals("INSTALL", install.get("actiontype"));
        assertEquals("partner", install.get("partnerid"));
        assertEquals("game", install.get("appname"));
        assertEquals("Android", install.get("appOS"));
        assertEquals("192.168.1.20", install.get("IP"));
        assertTrue(decode(install.get("deviceinfo")).contains("\"DeviceID\":\"device42\""));
        // INSTALL signs partner id + app name + device id, then the last six characters of
        // actiontime and the actiontype.
        assertSigned(install, "partner" + "game" + "device42");

        // With Result 1, this second INSTALL confirms the first open, so the third launch sends
        // ACTIVE instead.
        SERVER.setBody("{\"Result\":1}");
        launch();
        GSNTracker.sendTracking();
        assertEquals("INSTALL", replies(2).get(1).get("actiontype"));

        launch();
        GSNTracker.sendTracking();
        Map<String, String> active = replies(3).get(2);
        assertEquals("ACTIVE", active.get("actiontype"));
        // ACTIVE signs the literal GSN in place of the partner id. The app name is empty because
        // setAppInfo was not called again after this launch.
        assertSigned(active, "GSN" + "" + "device42");
    }

    @Test
    public void installSourcesReachTheListenerAndStayCachedUntilResultOne() throws Exception {
        // With Result 0, every install source stays cached; only a reply of 1 lets the tracker
        // drop it.
        SERVER.setBody("{\"Result\":0}");
        launch();
        GSNTracker.setAppInfo("game", "1.0");
        List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        GSNTracker.install("organic");
        GSNTracker.installSource("gg_campaign");
        GSNTracker.installSourceFB("fb_campaign");
        List<Map<String, String>> sent = replies(3);
        // The listener hears every source in call order, whichever method reported it.
        assertEquals(Arrays.asList("organic", "gg_campaign", "fb_campaign"), heard);
        assertEquals("{\"Source\":\"organic\"}", decode(sent.get(0).get("sourceinfo")));
        // installSource tags its source GG and installSourceFB tags FB, while install sends the
        // bare source.
        assertEquals("{\"Type\":\"GG\",\"Source\":\"gg_campaign\"}", decode(sent.get(1).get("sourceinfo")));
        assertEquals("{\"Type\":\"FB\",\"Source\":\"fb_campaign\"}", decode(sent.get(2).get("sourceinfo")));
        assertSigned(sent.get(0), "GSN" + "game" + "device42");

        SERVER.setBody("{\"Result\":1}");
        launch();
        GSNTracker.sendTracking();
        // sendTracking sends its open request and then resends the cached source. Only the last
        // one, the FB source, is resent, so this is request five in all.
        Map<String, String> resent = replies(5).get(4);
        assertEquals("SOURCE", resent.get("actiontype"));
        assertEquals("{\"Type\":\"FB\",\"Source\":\"fb_campaign\"}", decode(resent.get("sourceinfo")));

        // After the Result 1 reply, install sends no further request: the next one recorded is the
        // ACTIVE.
        GSNTracker.install("later");
        GSNTracker.activeGame("game", "1.0");
        assertEquals("ACTIVE", replies(6).get(5).get("actiontype"));
    }

    @Test
    public void loginStartsAliveRequestsUntilAliveIsDisabled() throws Exception {
        launch();
        GSNTracker.setAppInfo("game", "1.0");
        // A one-second interval means each idleSeconds(1) below is due exactly one ALIVE.
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("1001", "2", "open-1001", "Player One");
        Map<String, String> login = replies(1).get(0);
        assertEquals("LOGIN", login.get("actiontype"));
        // accountinfo is URL-encoded JSON of the four login arguments, with the name under
        // ZingName.
        assertEquals("{\"AccountID\":\"1001\",\"AccountType\":\"2\",\"OpenAccount\":\"open-1001\",\"ZingName\":\"Player One\"}",
                decode(login.get("accountinfo")));
        assertSigned(login, "GSN" + "game" + "device42");

        idleSeconds(1);
        Map<String, String> alive = replies(2).get(1);
        assertEquals("ALIVE", alive.get("actiontype"));
        // ALIVE sends the name and id as plain form-encoded query fields, with the space as +, and
        // signs only GSN and the app name.
        assertEquals("Player+One", alive.get("ZingName"));
        assertEquals("1001", alive.get("ZingID"));
        assertSigned(alive, "GSN" + "game");
        idleSeconds(1);
        assertEquals("ALIVE", replies(3).get(2).get("actiontype"));

        // With alive disabled, a full interval passes and the next request is ACTIVE, not ALIVE.
        GSNTracker.setEnableAlive(false);
        idleSeconds(1);
        GSNTracker.activeGame("game", "1.0");
        assertEquals("ACTIVE", replies(4).get(3).get("actiontype"));

        // The loop ends when initTracker starts a new tracker, and when its activity finishes.
        GSNTracker.setEnableAlive(true);
        launch();
        idleSeconds(1);
        // This login starts a new loop that only the activity's finish below can end. Otherwise
        // the 30 idle seconds would record ALIVE requests before the ACTIVE.
        GSNTracker.login("1001", "2", "open-1001", "Player One");
        assertEquals("LOGIN", replies(5).get(4).get("actiontype"));
        activity.finish();
        idleSeconds(30);
        GSNTracker.activeGame("game", "1.0");
        assertEquals("ACTIVE", replies(6).get(5).get("actiontype"));
    }

    @Test
    public void activeGameSendsActiveWithTheGivenGame() {
        launch();
        // activeGame reports the game and version it is given, not those from setAppInfo.
        GSNTracker.activeGame("other_game", "2.0");
        Map<String, String> active = replies(1).get(0);
        assertEquals("ACTIVE", active.get("actiontype"));
        assertEquals("other_game", active.get("appname"));
        assertEquals("2.0", active.get("appVersion"));
        assertEquals("Android", active.get("appOS"));
    }

    @Test
    public void installGameSendsInstallForTheGivenPartnerAndGame() throws Exception {
        launch();
        // installGame signs with the partner and game it is given, not the configured ones.
        GSNTracker.installGame("partner2", "game2", "3.0");
        Map<String, String> install = replies(1).get(0);
        assertEquals("INSTALL", install.get("actiontype"));
        assertEquals("partner2", install.get("partnerid"));
        assertEquals("game2", install.get("appname"));
        assertEquals("3.0", install.get("appVersion"));
        assertSigned(install, "partner2" + "game2" + "device42");
    }

    /**
     * Calls each debug-log method once, in the order that the test's types array expects.
     */
    private static void sendDebugLogs() {
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("disk full");
        GSNTracker.logJSError("main.js", "42", "x is undefined", "1.2");
        GSNTracker.logImageLoadFail("bg.png");
        GSNTracker.logLoginFail("facebook", "timeout", "player", "no network");
    }

    @Test
    public void debugLogsAreSentOnlyWhileLoggingIsOn() throws Exception {
        launch();
        GSNTracker.setAppInfo("game", "1.0");
        // Logging is still off, so this round records nothing and replies(6) counts only the
        // second round.
        sendDebugLogs();
        GSNTracker.setEnableLog(true);
        sendDebugLogs();
        List<Map<String, String>> sent = replies(6);
        String[] types = {"LOAD_START", "LOAD_SUCCESS", "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL", "LOGIN_FAIL"};
        for (int i = 0; i < types.length; i++) {
            assertEquals("/TrackClickInstall/log_direct_debug.php", sent.get(i).get("path"));
            assertEquals(types[i], sent.get(i).get("actiontype"));
            // Debug logs sign only the app name and device id, with no partner or GSN.
            assertSigned(sent.get(i), "game" + "device42");
        }
        // logLoadSuccess(true) is reported with the Message SKIP_UPDATE.
        assertEquals("SKIP_UPDATE", sent.get(1).get("Message"));
        assertEquals("disk+full", sent.get(2).get("ErrorMessage"));
        // Values are compared in their raw query form, so spaces appear as +.
        assertEquals("main.js 42 x+is+undefined 1.2", sent.get(3).get("FileName") + " " + sent.get(3).get("LineNo")
                + " " + sent.get(3).get("ErrorMessage") + " " + sent.get(3).get("versionCode"));
        assertEquals("bg.png", sent.get(4).get("ErrorMessage"));
        assertEquals("facebook timeout player no+network", sent.get(5).get("LoginType") + " " + sent.get(5).get("ErrorType")
                + " " + sent.get(5).get("AccountName") + " " + sent.get(5).get("ErrorMessage"));
    }

    @Test
    public void stepLogsReachTheStepServer() throws Exception {
        launch();
        GSNTracker.setAppInfo("game", "1.0");
        GSNTracker.setEnableLog(true);
        GSNTracker.logGameStep("tutorial", "start", "ok", "12", "first");
        // An empty extra data still sends a request. The first screen's LastScreen is
        // SCREEN_DEFAULT, and each later screen gets the previous screen's name.
        GSNTracker.logScreenView("LOBBY", "");
        GSNTracker.logScreenView("SHOP", "sale");
        GSNTracker.logCustom("purchase", "gem pack");
        List<Map<String, String>> sent = replies(4);
        for (Map<String, String> step : sent) {
            assertEquals("/TrackClickInstall/log_directstep.php", step.get("path"));
            assertSigned(step, "GSN" + "game" + "device42");
        }
        assertEquals("GAME_STEP tutorial start ok 12 first", sent.get(0).get("actiontype") + " " + sent.get(0).get("StepName")
                + " " + sent.get(0).get("StartOrEnd") + " " + sent.get(0).get("StepStatus")
                + " " + sent.get(0).get("Duration") + " " + sent.get(0).get("ExtraData"));
        assertEquals("SCREEN_VIEW LOBBY SCREEN_DEFAULT", sent.get(1).get("actiontype") + " " + sent.get(1).get("ScreenName")
                + " " + sent.get(1).get("LastScreen"));
        assertEquals("SHOP LOBBY sale", sent.get(2).get("ScreenName") + " " + sent.get(2).get("LastScreen")
                + " " + sent.get(2).get("ExtraData"));
        assertEquals("CUSTOM_LOG purchase gem+pack", sent.get(3).get("actiontype") + " " + sent.get(3).get("LogName")
                + " " + sent.get(3).get("ExtraData"));
    }

    @Test
    public void eachLocalHasItsOwnServers() throws Exception {
        launch();
        // Reads the private static _inst field to see the current tracker's three request URLs.
        Field inst = GSNTracker.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        // The index into hosts is the local passed to changeLocalURL, and local 0 maps to the
        // gsn.tracker.test.server address.
        String[] hosts = {System.getProperty("gsn.tracker.test.server"), "https://stats-main.example",
                "https://stats-asia.example", "https://stats-india.example", "https://stats-brazil.example"};
        for (int local = 0; local < hosts.length; local++) {
            GSNTracker.changeLocalURL(local);
            GSNTracker tracker = (GSNTracker) inst.get(null);
            assertEquals(hosts[local] + "/TrackClickInstall/log_directclient.php?", tracker.urlRequest);
            assertEquals(hosts[local] + "/TrackClickInstall/log_direct_debug.php?", tracker.urlLog);
            assertEquals(hosts[local] + "/TrackClickInstall/log_directstep.php?", tracker.urlDirect);
        }
        // An out-of-range local, here 9, falls back to the last host, the one for local 4.
        GSNTracker.changeLocalURL(9);
        assertEquals(hosts[4] + "/TrackClickInstall/log_directclient.php?", ((GSNTracker) inst.get(null)).urlRequest);
    }

    @Test
    public void servicesSendCustomLogsFromAPlainContext() throws Exception {
        // GSNTrackerServices needs only a Context, here the Application, and no launch().
        // changeLocalURL(0) points it at the test server.
        GSNTrackerServices.initTracker(RuntimeEnvironment.getApplication());
        GSNTrackerServices.changeLocalURL(0);
        GSNTrackerServices.setAppInfo("game", "1.0");
        // The bar is filtered out, so gem|pack arrives as gempack.
        GSNTrackerServices.logCustom("purchase", "gem|pack");
        Map<String, String> custom = replies(1).get(0);
        assertEquals("/TrackClickInstall/log_directstep.php", custom.get("path"));
        assertEquals("CUSTOM_LOG purchase gempack", custom.get("actiontype") + " " + custom.get("LogName")
                + " " + custom.get("ExtraData"));
        assertEquals("192.168.1.20", custom.get("IP"));
        assertSigned(custom, "GSN" + "game" + "device42");
    }

    @Test
    public void advertisingIdIsFetchedOnceAndKept() {
        launch();
        // Waits for the first AAID log line, which is written once the advertising id has been
        // fetched.
        await("AAID : ", 1);
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        GSNTracker.activeGame("game", "1.0");
        assertEquals(id, replies(1).get(0).get("AAIDorIDFV"));

        launch();
        GSNTracker.activeGame("game", "1.0");
        // The relaunched tracker reports the same id without fetching it again, so the AAID log
        // count stays at one.
        assertEquals(id, replies(2).get(1).get("AAIDorIDFV"));
        await("AAID : ", 1);
    }

    @Test
    public void clearCacheRestartsTheFirstOpenOnlyInTestMode() {
        launch();
        // The first open sends INSTALL, and the default Result 1 reply confirms it.
        GSNTracker.sendTracking();
        assertEquals("INSTALL", replies(1).get(0).get("actiontype"));

        GSNTracker.setTestSDK(false);
        // Outside test mode, clearCache keeps the confirmed first open, so ACTIVE follows.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        assertEquals("ACTIVE", replies(2).get(1).get("actiontype"));

        GSNTracker.setTestSDK(true);
        // In test mode, clearCache forgets the first open, so INSTALL is sent again.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        assertEquals("INSTALL", replies(3).get(2).get("actiontype"));
    }
}
