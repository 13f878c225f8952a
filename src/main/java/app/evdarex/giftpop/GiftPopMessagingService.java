package app.evdarex.giftpop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GiftPopMessagingService extends FirebaseMessagingService {
    private static final String TAG = "GiftPopPush";
    private static final String CHANNEL_ID = "giftpop_default";

    /**
     * Left empty because the token is fetched on demand through PushPlugin.
     */
    @Override
    public void onNewToken(String token) {}

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The notification is built here from the `data` payload.
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        if (title == null || body == null) {
            Log.w(TAG, "dropped push: missing title or body");
            return;
        }

        // Runs on every message; recreating an existing channel keeps its importance and only
        // refreshes the name and description.
        ensureChannel();

        Intent open = new Intent(this, MainActivity.class);
        // Clears activities above an existing MainActivity and reuses it, so it receives this
        // intent through onNewIntent instead of a second copy starting.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String route = data.get("route");
        if (route != null) open.putExtra("push_route", route);

        // The id is also the PendingIntent request code, so each notification keeps its own
        // push_route extra; a shared code with FLAG_UPDATE_CURRENT would overwrite the extras of
        // earlier notifications. The next id is kept in SharedPreferences, so after a process
        // restart it doesn't reuse the id of a notification that is still shown.
        SharedPreferences ids = getSharedPreferences(TAG, MODE_PRIVATE);
        int id = ids.getInt("next_notify_id", 1);
        ids.edit().putInt("next_notify_id", id + 1).apply();
        PendingIntent tap = PendingIntent.getActivity(
                this, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                // Tint the small icon with the brand accent color.
                .setColor(ContextCompat.getColor(this, R.color.notificationAccent))
                // Only the icon is tinted, not the whole notification background.
                .setColorized(false)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tap);

        NotificationManagerCompat.from(this).notify(id, b.build());
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(getString(R.string.push_channel_desc));
        nm.createNotificationChannel(ch);
    }
}
