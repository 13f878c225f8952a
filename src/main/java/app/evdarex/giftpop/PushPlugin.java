/*
 * A Capacitor plugin that lets the web page check notification status, get a Firebase Cloud
 * Messaging token and receive the route of a tapped notification. registerPush requests
 * POST_NOTIFICATIONS on Android 13 and above before fetching the token. afterPermission continues
 * the same call once the user answers, and fetchToken resolves with the token or rejects with a
 * code the page can branch on.
 */
package app.evdarex.giftpop;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(
        name = "Push",
        permissions = @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
)
public class PushPlugin extends Plugin {

    /**
     * Capacitor hands every new intent, and the launch intent, to each plugin. A notification tap
     * carries "push_route" (GiftPopMessagingService); it is kept until the page listens.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        String route = intent.getStringExtra("push_route");
        // An intent without push_route, such as a normal app launch, emits no event.
        if (route == null) return;
        JSObject r = new JSObject();
        r.put("route", route);
        notifyListeners("pushRoute", r, true);
    }

    @PluginMethod
    public void getPermission(PluginCall call) {
        JSObject r = new JSObject();
        // The status is only ever "granted" or "denied", never a prompt state. It is also "denied"
        // when the user has turned notifications off in settings.
        r.put("status", NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                ? "granted" : "denied");
        call.resolve(r);
    }

    @PluginMethod
    public void registerPush(PluginCall call) {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so the token is
        // fetched directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getContext().checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Capacitor looks up the callback by the name "afterPermission", so renaming that
            // method breaks this flow.
            requestPermissionForAlias("notifications", call, "afterPermission");
        } else {
            fetchToken(call);
        }
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            fetchToken(call);
        } else {
            // The rejection code "denied" lets the page tell a refusal apart from token errors.
            call.reject("notification permission denied", "denied");
        }
    }

    private void fetchToken(PluginCall call) {
        // The token is fetched asynchronously, and exactly one of the two listeners settles the
        // call.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    JSObject r = new JSObject();
                    r.put("token", token);
                    call.resolve(r);
                })
                .addOnFailureListener(e -> {
                    // These errors mean Google Play services are missing on the device.
                    String msg = e.getMessage() != null ? e.getMessage() : "";
                    // A message naming either error gives the code "no_gms", anything else gives
                    // "failed". A null message is passed on as empty text.
                    boolean noGms = msg.contains("SERVICE_NOT_AVAILABLE")
                            || msg.contains("MISSING_INSTANCEID_SERVICE");
                    call.reject(msg, noGms ? "no_gms" : "failed");
                });
    }
}
