/*
 * Runs RateView against a local HTTP server and checks which form fields reach its records. setUp
 * starts the server on a free port and points the ratebolt.server system property at it before any
 * view is created; tearDown stops the server and restores the earlier property. Replies come back
 * asynchronously and their callbacks run on the main looper, so tests wait with idleUntil, which
 * keeps draining that looper until a condition holds. record maps a view to the server record
 * whose id the client received, so later posts can be checked to land in that same record.
 */
package com.ixvofen.ratebolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixvofen.ratebolt.example.ExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.concurrent.Callable;

import feedbackserver.FeedbackServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackServerTest {
    FeedbackServer server;
    String previousServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and getPort then reads the port actually
        // bound.
        server = new FeedbackServer(0);
        // setProperty returns the value it replaces, which is kept so tearDown can put it back.
        previousServer = System.setProperty("ratebolt.server", "http://127.0.0.1:" + server.getPort());
        // A device always holds this sticky broadcast; DeviceInfo.isPluggedIn reads it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    @After
    public void tearDown() {
        server.stop();
        System.setProperty("ratebolt.server", previousServer);
    }

    static RateView create(String... attributes) {
        return new RateView(Robolectric.setupActivity(Activity.class), RateViewTest.attributes(attributes));
    }

    /** Delivers Volley's replies on the main looper until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds. Each pass runs queued main-looper work before
        // checking, so a condition that is already true passes on the first pass.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    Map<String, String> record(RateView view) {
        // Only valid once feedbackId is positive; before the server has answered, the lookup finds
        // no record.
        return server.records.get(view.ratebolt.feedback.feedbackId).fields;
    }

    @Test
    public void exampleReportsRatingAndFeedbackToOneRecord() throws Exception {
        final RateView view = Robolectric.setupActivity(ExampleActivity.class).findViewById(R.id.rate_view);
        // A positive feedbackId means the first post, made while the view was set up, was answered
        // with an id.
        idleUntil(() -> view.ratebolt.feedback.feedbackId > 0);
        assertEquals("example-app-key-0123456789", server.records.get(view.ratebolt.feedback.feedbackId).appKey);
        Map<String, String> fields = record(view);
        assertEquals("1", fields.get("ratingreq"));
        assertEquals("0.3.5", fields.get("ratebolt-version"));
        assertEquals(DeviceInfo.getModel(), fields.get("data-model"));
        assertEquals("1", fields.get("data-platform"));

        RateViewTest.rate(view, 0);
        // fields is the record's live map on the server side, so it fills in as later posts to the
        // same id arrive.
        idleUntil(() -> fields.containsKey("rating") && fields.containsKey("feedbackreq"));
        assertEquals("1", fields.get("rating"));
        ((EditText) view.findViewById(R.id.feedback_edittext)).setText("More colours & themes");
        RateViewTest.click(view, R.id.feedback_submit);
        idleUntil(() -> fields.containsKey("feedback"));
        assertEquals("More colours & themes", fields.get("feedback"));
        // Rating and feedback were added to the first record rather than creating new ones.
        assertEquals(1, server.records.size());
    }

    @Test
    public void analyticsCanBeTurnedOffAndOnAgain() throws Exception {
        // frequency 0 shows the view on creation. log true is what produces the URL log entries
        // checked below.
        final RateView view = create("apiKey", RateViewTest.KEY, "frequency", "0", "disableAnalytics", "true", "log", "true");
        idleUntil(() -> view.ratebolt.feedback.feedbackId > 0);
        Map<String, String> fields = record(view);
        assertEquals("0.3.5", fields.get("ratebolt-version"));
        // With analytics off, every data- field is left out, but the version field is still sent.
        for (String name : fields.keySet())
            assertFalse(name, name.startsWith("data-"));
        assertFalse(ShadowLog.getLogsForTag("URL").isEmpty());

        // Turning analytics back on applies to the next post to the same record.
        view.ratebolt.enableAnalytics();
        RateViewTest.rate(view, 4);
        idleUntil(() -> fields.containsKey("rating"));
        assertEquals(DeviceInfo.getModel(), fields.get("data-model"));
    }

    @Test
    public void nothingIsPostedOfflineOrWithAShortKey() throws Exception {
        // A 20-character key leaves ratebolt null, so rating this view cannot post. The
        // 21-character key below differs only in length, so only being offline keeps it from
        // posting.
        RateView shortKey = create("apiKey", "12345678901234567890", "frequency", "0");
        assertNull(shortKey.ratebolt);
        RateViewTest.rate(shortKey, 0);

        RateViewTest.goOffline();
        RateViewTest.rate(create("apiKey", "123456789012345678901", "frequency", "0"), 0);
        // Waits, then drains the looper once, so that any post already sent would have reached the
        // server before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.records.isEmpty());
    }
}
