/*
 * Covers push end to end under Robolectric: the Push plugin's permission and token calls through
 * the page bridge, and GiftPopMessagingService turning data messages into notifications. deliver
 * starts the service with a MESSAGING_EVENT intent whose extras are the message data. The tapped
 * notification's saved intent is then replayed both as a cold start and as onNewIntent on a
 * running page.
 */
package app.evdarex.giftpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Arguments are key and value in turn, so their count must be even.
     */
    private static void deliver(String... data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(GiftPopMessagingService.class, message).create().startCommand(0, 1);
    }

    /** What a process restart does to the service: its static counters start again at 1. */
    private static void restartProcess() throws Exception {
        // Sets every static AtomicInteger in the service back to 1 by reflection, as a fresh
        // process would start them.
        for (Field field : GiftPopMessagingService.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof AtomicInteger) {
                ((AtomicInteger) field.get(null)).set(1);
            }
        }
    }

    @Test
    public void permissionFollowsNotificationSettingAndRegisterPushGivesTokenOrDenied() throws Exception {
        Page page = new Page();
        // The permission status follows whether notifications are enabled for the app.
        assertEquals("granted", Page.result(page.call("Push", "getPermission", "{}")).getJSONObject("data").getString("status"));
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertEquals("denied", Page.result(page.call("Push", "getPermission", "{}")).getJSONObject("data").getString("status"));

        page.call("Push", "registerPush", "{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        // registerPush asks for POST_NOTIFICATIONS; a denied answer rejects the pending call with
        // code denied.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("denied", Page.result(page.idle()).getJSONObject("error").getString("code"));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, registerPush resolves with a non-empty token.
        assertFalse(Page.result(page.call("Push", "registerPush", "{}")).getJSONObject("data").getString("token").isEmpty());
    }

    @Test
    public void dataMessageBecomesNotificationWhoseTapHandsRouteToPage() throws Exception {
        restartProcess();
        deliver("title", "Gift", "route", "/gifts/1");
        // A message without a body posts nothing.
        assertTrue("no body: dropped", shadowOf(notifications()).getAllNotifications().isEmpty());
        deliver("title", "Gift", "body", "You got a gift", "route", "/gifts/1");
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("giftpop_default", posted.getChannelId());
        assertEquals("Gift", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You got a gift", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap intent opens MainActivity, which hands its route to the page.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // On a cold start, the route is kept until the page adds its pushRoute listener.
        Page started = new Page(tap);
        JSONObject event = Page.result(started.listen("Push", "pushRoute"));
        assertEquals("/gifts/1", event.getJSONObject("data").getString("route"));

        Page running = new Page();
        // On a running app, the same intent arriving through onNewIntent also reaches the
        // listener.
        running.activity.onNewIntent(tap);
        assertEquals("/gifts/1", Page.result(running.listen("Push", "pushRoute")).getJSONObject("data").getString("route"));

        restartProcess();
        deliver("title", "Gift", "body", "Another gift", "route", "/gifts/2");
        // After the counters restart, the new notification does not replace the earlier one, and
        // the earlier tap intent still carries its own route.
        assertEquals("shown beside the one from before the restart", 2, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("/gifts/1", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("push_route"));
    }
}
