/*
 * Drives the tracking library the way a game would, inside a Robolectric test. play starts a
 * StatisticsServer on a free local port and publishes its address in the gsn.tracker.test.server
 * property. It then builds GameActivity, whose onCreate configures the tracker and starts
 * tracking, and calls onLoggedIn. Replies arrive asynchronously, so play idles the main looper
 * until three onResponseService log lines appear, one per tracking call, and then prints what the
 * server received.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.zaltatia.tracker.GSNTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import statistics.StatisticsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game using the library, run under Robolectric against the statistics stand-in on this
 * machine: see the README. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GSNTracker.initTracker(this);
            GSNTracker.setAppInfo("example_game", "1.0.0");
            GSNTracker.setPartnerID("example_partner");
            // This reads the gsn.tracker.test.server address, so the property must be set before
            // the activity is built.
            GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
            // Step logs such as logScreenView below are sent only while logging is on.
            GSNTracker.setEnableLog(true);
            GSNTracker.setListener(source -> Log.i("ExampleGame", "install source " + source));
            GSNTracker.sendTracking();
        }

        void onLoggedIn() {
            GSNTracker.login("10001", "1", "open-10001", "player_one");
            GSNTracker.logScreenView("LOBBY", "first visit");
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        StatisticsServer server = new StatisticsServer(0);
        // Must run before GameActivity is created, because its onCreate points the tracker at this
        // address.
        System.setProperty("gsn.tracker.test.server", "http://127.0.0.1:" + server.getPort());

        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        game.onLoggedIn();

        // The requests run on AsyncTask's background thread; their replies come back on the main looper.
        long end = System.currentTimeMillis() + 10000;
        // The ten-second cap ends the loop even if fewer than three replies come, and the prints
        // then show whatever was received.
        while (ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("onResponseService")).count() < 3
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("The statistics server received:");
        for (String request : server.getRequests()) {
            System.out.println("  " + request);
        }
    }
}
