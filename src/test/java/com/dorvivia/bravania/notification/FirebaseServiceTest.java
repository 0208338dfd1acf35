/*
 * Tests the push-message service against a local notification server. The server starts once per
 * class on a free port, and its address goes into a system property before any test runs. notify
 * feeds the service one message and returns the intent its notification opens, so tests check
 * where a tap leads. The token test waits on the HTTP client's running calls rather than a fixed
 * delay.
 */
package com.dorvivia.bravania.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorvivia.bravania.AppTestBase;
import com.dorvivia.bravania.notification.api.Api;
import com.dorvivia.bravania.ui.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import notify.NotificationServer;
import okhttp3.OkHttpClient;

public class FirebaseServiceTest extends AppTestBase {
    private static NotificationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        server = new NotificationServer(0);
        System.setProperty("notification.server.url", "http://127.0.0.1:" + server.start() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Intent notify(String link) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm").addData("title", "T").addData("body", "B");
        if (link != null) message.addData("link", link);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Cancelling first makes get(0) the notification from this message.
        manager.cancelAll();
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(message.build());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", n.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is what the notification's content PendingIntent would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushShowsNotificationOpeningTheLink() {
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registering an activity for https VIEW intents gives the link a handler, so the tap
        // opens the link itself.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        Intent open = notify("https://example.org");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org", open.getDataString());
    }

    @Test
    public void pushOpensMainWhenNothingHandlesTheLink() {
        // With no handler registered the tap falls back to MainActivity, as it does when there is
        // no link.
        assertEquals(MainActivity.class.getName(), notify("https://example.org").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), notify(null).getComponent().getClassName());
    }

    @Test
    public void pushWithoutTitleOrBodyNotifiesUnderTheAppName() {
        // A message with no data has no title, so the expected title is the app's name.
        Robolectric.buildService(FirebaseService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x@fcm").build());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("APK Extractor", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newTokenRegistersAndKeepsTheUserId() throws Exception {
        // Initialises Firebase only when no instance exists yet, since another test may already
        // have done it.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        service.onNewToken("tok");
        awaitServer();
        String id = prefs().getString("USER_ID", null);
        assertNotNull(id);
        service.onNewToken("tok2");
        awaitServer();
        // The second token must reuse the stored USER_ID rather than create a new one.
        assertEquals(id, prefs().getString("USER_ID", null));
    }

    private static void awaitServer() throws InterruptedException {
        OkHttpClient client = (OkHttpClient) Api.Factory.get().getRetrofit().callFactory();
        // Polls up to 1000 times at 10 ms, about 10 seconds, until no call is running, then idles
        // the main looper for any callbacks.
        for (int i = 0; i < 1000 && client.dispatcher().runningCallsCount() > 0; i++) Thread.sleep(10);
        idle();
    }
}
