/*
 * Pins down small rules shared by GSNTracker and GSNTrackerServices, checking each rule on both
 * classes. It covers how actiontime is shortened and how strings are filtered and form-encoded. It
 * also checks that replies without a usable Result leave the tracker's state unchanged across
 * launches.
 */
package com.zaltatia.tracker;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TrackerRulesTest extends TrackerTestBase {

    @Test
    public void actionTimeKeepsItsLastSixCharacters() {
        // Plain instances made without initTracker are enough to test generateActionTime.
        GSNTracker tracker = new GSNTracker();
        GSNTrackerServices services = new GSNTrackerServices();
        tracker.actionTime = services.actionTime = "1700000123456";
        assertEquals("123456", tracker.generateActionTime());
        assertEquals("123456", services.generateActionTime());
        // A value shorter than six characters is returned whole.
        tracker.actionTime = services.actionTime = "12345";
        assertEquals("12345", tracker.generateActionTime());
        assertEquals("12345", services.generateActionTime());
    }

    @Test
    public void filterAndFormatDropLineBreaksAndBarsInAnyForm() {
        // Line breaks and bars are removed whether raw or percent-encoded, including a
        // backslash-escaped r or n, so %5C%5Crr leaves nothing.
        String[][] cases = {{"a\r\nb|c", "abc"}, {"%5C%5Crr", ""}, {"x%7C%7C%7Cy%5Cn", "xy"}};
        for (String[] c : cases) {
            assertEquals(c[1], GSNTracker.filterString(c[0]));
            assertEquals(c[1], GSNTrackerServices.filterString(c[0]));
        }
        assertNull(GSNTracker.filterString(null));
        assertNull(GSNTrackerServices.filterString(null));
        // formatString filters first, then form-encodes, so the space becomes +, & becomes %26 and
        // = becomes %3D. A null gives an empty string.
        assertEquals("a+bc%26%3D", GSNTracker.formatString("a b|c&="));
        assertEquals("a+bc%26%3D", GSNTrackerServices.formatString("a b|c&="));
        assertEquals("", GSNTracker.formatString(null));
        assertEquals("", GSNTrackerServices.formatString(null));
    }

    @Test
    public void repliesWithoutAUsableResultChangeNothing() {
        // An empty body, non-JSON, JSON without Result and an unknown Result value are each
        // treated as no confirmation.
        String[] bodies = {"", "not json", "{\"Status\":1}", "{\"Result\":999}"};
        List<String> expected = new ArrayList<>();
        for (String body : bodies) {
            SERVER.setBody(body);
            launch();
            GSNTracker.setAppInfo("game", "1.0");
            GSNTracker.setTimeAliveInterval(1000);
            GSNTracker.sendTracking();
            GSNTracker.install("shop");
            GSNTracker.login("1001", "2", "open-1001", "player");
            // Each launch sends INSTALL again, and the source cached by the launch before it.
            expected.addAll(expected.isEmpty() ? Arrays.asList("INSTALL", "SOURCE", "LOGIN")
                    : Arrays.asList("INSTALL", "SOURCE", "SOURCE", "LOGIN"));
            // Waits for this round's requests before idling, so the ACTIVE below lands in its
            // expected place.
            replies(expected.size());
            // No alive loop was started: the next request is the ACTIVE below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            GSNTracker.activeGame("game", "1.0");
            expected.add("ACTIVE");
        }
        List<String> sent = new ArrayList<>();
        for (Map<String, String> request : replies(expected.size())) {
            sent.add(request.get("actiontype"));
        }
        // Every round sends the same kinds of request, so the install, the source and the login
        // were never confirmed.
        assertEquals(expected, sent);
    }
}
