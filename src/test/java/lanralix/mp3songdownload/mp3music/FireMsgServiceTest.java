/*
 * Checks that a push message passed to FireMsgService through handleIntent, in the form the
 * platform delivers it, ends up as exactly one posted notification whose title, text and tap
 * target match the message extras. The deliver helper builds the message with icon and feature
 * addresses under one base. It then polls the shadow NotificationManager while idling the main
 * looper, so the test does not depend on when the notification is posted. One test serves the
 * images from a local HttpServer and expects a big picture, a large icon and a summary text. The
 * other points the images at a closed port and expects no large icon, with the long description as
 * big text.
 */
package lanralix.mp3songdownload.mp3music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages: a message delivered to FireMsgService as the platform delivers it
 * becomes a notification, with or without its images.
 */
@RunWith(RobolectricTestRunner.class)
public class FireMsgServiceTest {

    /** A 1x1 PNG. */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    /**
     * Set only by the image test; tearDown stops it so the port is released between tests.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Delivers a message with the given image addresses and waits (bounded) for its notification. */
    private Notification deliver(String imageBase) throws InterruptedException {
        // create() runs onCreate, so the service is ready for handleIntent without any start
        // command.
        FireMsgService service = Robolectric.buildService(FireMsgService.class).create().get();
        // The action is the platform's receive broadcast for push messages, so handleIntent reads
        // these extras as message data. The icon and the feature share one base, so a single
        // server or a single closed port covers both images.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("icon", imageBase + "/icon.png")
                .putExtra("title", "New songs")
                .putExtra("short_desc", "Fresh music")
                .putExtra("long_desc", "A longer text about fresh music")
                .putExtra("feature", imageBase + "/feature.png")
                .putExtra("app_url", "https://example.invalid/app");
        service.handleIntent(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Polls up to 500 times with a 10 ms sleep each, about 5 seconds of sleeping, and stops as
        // soon as a notification appears. Idling the main looper on each round runs any work
        // posted back to it.
        for (int i = 0; i < 500 && posted.isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
            posted = shadowOf(manager).getAllNotifications();
        }
        // Exactly one is expected, so a duplicate post of the same message fails here.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New songs", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text may be a styled CharSequence, so it is compared through toString.
        assertEquals("Fresh music", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the content PendingIntent is what a tap would launch, and it must
        // view app_url.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://example.invalid/app"), tap.getData());
        return notification;
    }

    @Test
    public void messageBecomesNotificationWithImages() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // base is built. A backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same PNG, with its exact length as Content-Length, so both
            // icon.png and feature.png load.
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        server.start();
        Notification notification = deliver("http://127.0.0.1:" + server.getAddress().getPort());
        // With both images loaded, the test expects the big-picture style, with long_desc as its
        // summary line.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        assertEquals("A longer text about fresh music", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void messageWhoseImagesDoNotAnswerStillPosts() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port that was free a moment ago
        // and now has no listener, so the image requests are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Notification notification = deliver("http://127.0.0.1:" + closedPort);
        // Without images no large icon is set, and long_desc goes to the big-text style instead of
        // a picture summary.
        assertNull(notification.getLargeIcon());
        assertEquals("A longer text about fresh music", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
