/*
 * Issues a one-time login nonce and keeps it in private SharedPreferences until the login link
 * comes back. issueAuthNonce stores a fresh nonce for the page. consumeAuthNonce is static, so it
 * needs only a Context; it accepts that nonce once and clears it. The login data then goes to the
 * page as a retained telegramAuth event.
 */
package app.evdarex.giftpop;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Telegram 登录：签发一次性 nonce（giftpop://auth?d=...&n=<nonce> 回调时校验），
 * 并把解码后的登录数据以 "telegramAuth" 事件交给前端。
 */
@CapacitorPlugin(name = "Device")
public class DevicePlugin extends Plugin {
    private static final String PREFS = "giftpop_auth";
    private static final String KEY_NONCE = "auth_nonce";

    /** 前端打开 Telegram 登录前调用；新 nonce 替换旧的，resolve {nonce}。 */
    @PluginMethod
    public void issueAuthNonce(PluginCall call) {
        // The 16 random bytes become 32 lowercase hex characters, and Locale.ROOT keeps the
        // formatting independent of the device locale.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) nonce.append(String.format(Locale.ROOT, "%02x", b));
        // commit() writes synchronously, so the nonce is stored before the page receives it, and
        // it overwrites any earlier nonce.
        prefs(getContext()).edit().putString(KEY_NONCE, nonce.toString()).commit();
        JSObject r = new JSObject();
        r.put("nonce", nonce.toString());
        call.resolve(r);
    }

    /** 仅最近签发的 nonce 有效，且只能用一次（校验通过即清除）。 */
    static synchronized boolean consumeAuthNonce(Context context, String nonce) {
        if (nonce == null || nonce.isEmpty()) return false;
        SharedPreferences prefs = prefs(context);
        // A wrong nonce returns false without clearing the stored one, so the pending login still
        // works with the right link.
        if (!nonce.equals(prefs.getString(KEY_NONCE, null))) return false;
        prefs.edit().remove(KEY_NONCE).commit();
        return true;
    }

    /** 页面可能仍在加载，事件保留到前端开始监听。 */
    void emitTelegramAuth(JSObject data) {
        notifyListeners("telegramAuth", data, true);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
