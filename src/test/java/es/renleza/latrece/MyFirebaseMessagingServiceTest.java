/*
 * Feeds push messages and a new token directly to MyFirebaseMessagingService. It checks the
 * notifications recorded by Robolectric's NotificationManager shadow, then launches MainActivity
 * with the saved tap intent or the launcher intent to see which URL the WebView loads. Permission
 * to post is granted inside each test, so whether a push comes before or after the grant decides
 * if anything is posted.
 */
package es.renleza.latrece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFirebaseMessagingServiceTest extends AppHarness {

    private static List<Notification> push(Map<String, String> data) {
        // setupService builds a new service and runs onCreate on each call; the message carries
        // only the data map.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Every notification posted so far in the test, not only this push's.
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushPostsNotificationWhoseTapLoadsItsUrl() throws Exception {
        // Granted first, since without it nothing is posted.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<Notification> posted = push(Map.of("title", "Oferta", "body", "Solo hoy",
                "url", "https://www.client.example/promo"));
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app().getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Oferta", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved Intent is what tapping the notification would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        setNetwork(true);
        // Used as MainActivity's start intent, it makes the WebView load the push's url exactly,
        // with no app parameters added.
        launch(tap);
        assertTrue(await(() -> "https://www.client.example/promo".equals(loadedUrl())));
    }

    @Test
    public void pushWithoutUrlOpensTheStartAndWithoutPermissionPostsNothing() {
        // Without the permission, the push posts nothing.
        assertTrue(push(Map.of("title", "Aviso", "body", "Sin permiso")).isEmpty());
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // get(0) is this push's notification, since the first push posted none.
        Notification notification = push(Map.of("title", "Aviso", "body", "Sin enlace")).get(0);
        // With no url in the data, the tap intent carries no urlRedirect extra.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("urlRedirect"));
    }

    @Test
    public void newTokenIsSavedAndCarriedByTheStartUrl() throws Exception {
        // The token is saved, and the next start appends it to the start URL as its last
        // parameter.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-42");
        setNetwork(true);
        launch(launcherIntent());
        assertTrue(await(() -> ("https://www.client.example?gMobile=1&app=1&appVersionCode=6.1.1"
                + "&nogoogleplay=1&OneSignal=token-42").equals(loadedUrl())));
    }
}
