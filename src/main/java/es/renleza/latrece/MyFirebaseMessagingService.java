/*
 * Handles Firebase Cloud Messaging callbacks: each new registration token is handed to
 * TokenManager, and each incoming message is shown as a notification built from its data payload.
 * getNotificationCompat reads title, body, url and image from the data map, wraps a MainActivity
 * launch that carries url as the urlRedirect extra, and downloads the image when present.
 * onMessageReceived creates the channel on Android 8.0 and later and posts the notification,
 * skipping it on Android 13 and later when notification permission is missing.
 */
package es.renleza.latrece;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Stored so MainActivity.procesarIntent can append it to deep-link URLs.
        TokenManager.saveToken(token);

        Log.d("MyFirebaseMessagingService", "Nuevo token FCM guardado: " + token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Log.d("Notification", "Notification Received!");

        // Generate a random notification ID
        int notificationId = UUID.randomUUID().hashCode() & Integer.MAX_VALUE;

        // The random ID has its sign bit masked off, so it is non-negative; it keeps each message
        // as a separate notification and doubles as the PendingIntent request code. Channels exist
        // only from Android 8.0, and creating one that already exists does not duplicate it, so
        // doing so on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    "Notificaciones generales",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            notificationChannel.setDescription("The default channel of the app");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            // Check permissions for Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the message is dropped without notice when
                // POST_NOTIFICATIONS has not been granted.
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    notificationManager.notify(
                            notificationId,
                            getNotificationCompat(message, notificationId)
                                    .setChannelId(channelId)
                                    .build()
                    );
                }
            } else {
                // For API level < 33
                notificationManager.notify(
                        notificationId,
                        getNotificationCompat(message, notificationId)
                                .setChannelId(channelId)
                                .build()
                );
            }
        } else {
            // Before Android 8.0 there are no channels, so the channel ID given to the builder has
            // no effect.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(
                    notificationId,
                    getNotificationCompat(message, notificationId).build()
            );
        }
    }

    private NotificationCompat.Builder getNotificationCompat(RemoteMessage message, int notificationId) {
        // Retrieve URL from data payload
        String url = "";
        try {
            // A missing url key gives null, which the check below treats like an empty string, so
            // no urlRedirect extra is added.
            url = message.getData().get("url");
        } catch (Exception ignored) {}

        Intent intent = new Intent(this, MainActivity.class);
        if (url != null && !url.isEmpty()) {
            intent.putExtra("urlRedirect", url);
        }

        // Clearing the task means a tap starts MainActivity fresh, so onCreate reads urlRedirect
        // rather than onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Start in a fresh task

        // Distinct request codes keep each notification's PendingIntent separate, so each keeps
        // its own url extra; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId, // Use the notification ID as request code
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Download image if available
        Bitmap bitmap = null;
        try {
            // Downloads the image on the messaging callback thread; any failure leaves bitmap null
            // and keeps the text-only style.
            if (message.getData().get("image") != null) {
                URL imageUrl = new URL(message.getData().get("image"));
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();
            }
        } catch (Exception ignored) {}

        // Build notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.icono)
                .setContentTitle(message.getData().get("title"))
                .setContentText(message.getData().get("body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLargeIcon(bitmap)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(message.getData().get("title"))
                        .bigText(message.getData().get("body")));

        if (bitmap != null) {
            // With an image, the big-picture style replaces the big-text style, and
            // bigLargeIcon(null) hides the large icon while the notification is expanded.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null));
        }

        return notificationBuilder;
    }
}
