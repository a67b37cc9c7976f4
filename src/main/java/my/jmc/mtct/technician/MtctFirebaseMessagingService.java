/*
 * Receives Firebase Cloud Messaging tokens and pushes for the technician app and turns each push
 * into a tappable system notification. onMessageReceived builds a title and body from the data
 * payload, fills gaps from the notification payload and then from fixed defaults, and records the
 * event in the "mtct" preferences. It then hands off to showNotification, which makes sure the
 * channels exist and posts to the emergency or general channel. The PendingIntent opens
 * MainActivity with the url, event type and ticket id as extras.
 */
package my.jmc.mtct.technician;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MtctFirebaseMessagingService extends FirebaseMessagingService {

    public static final String GENERAL_CHANNEL = "mtct_general";
    public static final String EMERGENCY_CHANNEL = "mtct_emergency";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is overwritten in the "mtct" preferences each time Firebase rotates it, so the
        // stored value is always the latest one received.
        getSharedPreferences("mtct", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");

        // Data-payload values take precedence, and the notification payload only fills a title or
        // body that is missing. A blank string is not treated as missing here; the checks below
        // replace it.
        if (remoteMessage.getNotification() != null) {
            if (title == null) title = remoteMessage.getNotification().getTitle();
            if (body == null) body = remoteMessage.getNotification().getBody();
        }
        if (title == null || title.isBlank()) title = "JMC MTCT";
        if (body == null || body.isBlank()) body = "You have a new ticket update.";

        String url = data.get("url");
        String eventType = data.get("event_type");
        String ticketId = data.get("ticket_id");
        boolean urgent = isUrgent(eventType, title, data);

        // With apply() the write is asynchronous. A null url passed to putString removes the key
        // rather than storing a null.
        getSharedPreferences("mtct", MODE_PRIVATE)
                .edit()
                .putLong("last_notification_at", System.currentTimeMillis())
                .putString("last_event_type", eventType == null ? "" : eventType)
                .putString("last_notification_url", url)
                .apply();

        showNotification(title, body, url, eventType, ticketId, urgent);
    }

    /**
     * Any one of three signals is enough: a priority of "Critical" in any case matches, a title
     * like "Emergency leak" matches after lowercasing, but eventType must equal "ticket_emergency"
     * exactly.
     */
    private boolean isUrgent(String eventType, String title, Map<String, String> data) {
        String priority = data.get("priority");
        return "emergency".equalsIgnoreCase(priority)
                || "critical".equalsIgnoreCase(priority)
                || (title != null && (title.toLowerCase().contains("emergency") || title.toLowerCase().contains("critical")))
                || "ticket_emergency".equals(eventType);
    }

    private void showNotification(String title, String body, String url, String eventType, String ticketId, boolean urgent) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // On API 26 and above, a notification posted to a channel that was never created is not
        // shown, so channels are registered before every post.
        createChannels(manager);

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers this intent to it
        // instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null) intent.putExtra("url", url);
        if (eventType != null) intent.putExtra("event_type", eventType);
        if (ticketId != null) intent.putExtra("ticket_id", ticketId);

        // PendingIntents that differ only in extras count as equal. A time-based request code
        // keeps each notification's extras from being overwritten by FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String channel = urgent ? EMERGENCY_CHANNEL : GENERAL_CHANNEL;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(urgent ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(false);

        // A time-based id makes each push a separate notification instead of replacing the
        // previous one.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    public static void createChannels(NotificationManager manager) {
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel general = new NotificationChannel(
                GENERAL_CHANNEL,
                "MTCT Ticket Updates",
                NotificationManager.IMPORTANCE_HIGH
        );
        general.setDescription("Assignments, reassignments, acknowledgements, on-hold and completion updates");
        general.enableVibration(true);
        general.setShowBadge(true);

        NotificationChannel emergency = new NotificationChannel(
                EMERGENCY_CHANNEL,
                "MTCT Emergency Jobs",
                NotificationManager.IMPORTANCE_HIGH
        );
        emergency.setDescription("Urgent emergency ticket assignments");
        emergency.enableVibration(true);
        emergency.setShowBadge(true);

        manager.createNotificationChannel(general);
        manager.createNotificationChannel(emergency);
    }
}
