/*
 * Two calls are exposed to the web layer, and both run on one single-thread executor, so at most
 * one runs at a time. getSignals builds a flat JSON object from many independent collectors; most
 * of them turn failures into null or an empty array instead of throwing, and anything that still
 * escapes rejects the call. attest deletes and regenerates one signing key under a fixed alias,
 * with the caller's challenge embedded, then returns that key's certificate chain. The sha256Hex
 * and lower/sysProp helpers are shared by several collectors.
 */
package app.evdarex.giftpop;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device-risk signal collector. Returns environment signals (build properties,
 * emulator / root / hook markers, hashed device identifiers) and a hardware-backed
 * key attestation chain. Every collector is best-effort and never throws.
 */
@CapacitorPlugin(name = "Risk")
public class RiskPlugin extends Plugin {
  // Lambda type for the safe* helpers; allows checked throws.
  private interface Supplier<T> { T get() throws Throwable; }

  // Hardware-backed Key Attestation. attest() returns the X.509 chain.
  private static final String ATTEST_ALIAS = "cyy_device_attest_v1";

  /**
   * A single worker serialises attest calls, so one call's delete-and-generate on the shared alias
   * cannot interleave with another call's chain read.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void getSignals(PluginCall call) {
    executor.execute(() -> {
      try {
        // collect() runs off the calling thread; any Throwable not already absorbed by a collector
        // becomes a generic "failed" rejection with no detail.
        call.resolve(collect());
      } catch (Throwable t) {
        call.reject("failed", "failed");
      }
    });
  }

  /**
   * Key Attestation: generates an EC key bound to the given challenge and
   * resolves { chain, strongBox } with the base64 DER certificate chain.
   */
  @PluginMethod
  public void attest(PluginCall call) {
    String challenge = call.getString("challenge", "");
    // The rejection happens on the caller's thread, before any work is queued.
    if (challenge == null || challenge.isEmpty()) {
      call.reject("bad_challenge", "bad_challenge"); return;
    }
    executor.execute(() -> {
      try {
        byte[] chal = challenge.getBytes(StandardCharsets.UTF_8);
        // strongBox becomes true only after a StrongBox generateKey returns, so a fallback to the
        // TEE leaves it false.
        boolean strongBox = false;
        try {
          // Below API 28 a failing generateKey(false) is caught by the same handler and attempted
          // a second time with the same arguments. If that retry also throws, the outer catch
          // rejects with the exception's simple class name.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { generateKey(chal, true); strongBox = true; }
          else generateKey(chal, false);
        } catch (Throwable strong) {
          // StrongBox absent or rejected: retry once on the TEE backend.
          generateKey(chal, false);
        }
        // A fresh keystore handle is loaded so the chain read reflects the key just generated
        // under ATTEST_ALIAS.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Full chain, leaf-first, each cert base64(DER).
        Certificate[] certs = ks.getCertificateChain(ATTEST_ALIAS);
        JSArray chain = new JSArray();
        // A null chain still resolves, with an empty "chain" array.
        if (certs != null) {
          for (Certificate c : certs)
            chain.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
        }
        JSObject out = new JSObject();
        out.put("chain", chain);
        out.put("strongBox", strongBox);
        call.resolve(out);
      } catch (Throwable t) {
        call.reject("attest_failed", t.getClass().getSimpleName());
      }
    });
  }

  private void generateKey(byte[] chal, boolean strongBox) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    // Deleting first keeps exactly one key under the alias, so the returned chain always belongs
    // to the latest challenge.
    if (ks.containsAlias(ATTEST_ALIAS)) ks.deleteEntry(ATTEST_ALIAS);
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
        ATTEST_ALIAS, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        // The challenge goes in the attestation extension of the leaf certificate.
        .setAttestationChallenge(chal);
    // The version check repeats the caller's guard, because setIsStrongBoxBacked only exists from
    // API 28.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    kpg.initialize(b.build());
    kpg.generateKeyPair();
  }

  private JSObject collect() {
    Context ctx = getContext();
    JSObject r = new JSObject();
    r.put("v", 1);
    // Both "v" and "versionCode" are constants written into every payload.
    r.put("versionCode", 45);

    // Each setting read goes through globalInt, so a missing key yields null rather than aborting
    // the collection.
    r.put("adb", globalInt(ctx, Settings.Global.ADB_ENABLED));
    r.put("adbWifi", globalInt(ctx, "adb_wifi_enabled"));
    r.put("devOptions", globalInt(ctx, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));

    r.put("manufacturer", Build.MANUFACTURER);
    r.put("brand", Build.BRAND);
    r.put("model", Build.MODEL);
    r.put("device", Build.DEVICE);
    r.put("product", Build.PRODUCT);
    r.put("hardware", Build.HARDWARE);
    r.put("fingerprint", Build.FINGERPRINT);
    r.put("tags", Build.TAGS);
    r.put("sdk", Build.VERSION.SDK_INT);

    r.put("emulatorHits", emulatorHits(ctx));
    r.put("sensors", sensorCount(ctx));
    r.put("telephony", safeBool(() -> ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)));

    r.put("rootHits", rootHits());
    r.put("hookHits", hookHits());

    // Integer division of the process uid, e.g. uid 1010123 / 100000 gives 1 in the "userId"
    // field.
    r.put("userId", android.os.Process.myUid() / 100000);

    r.put("dataDir", safeStr(() -> ctx.getApplicationInfo().dataDir));

    r.put("accessibility", accessibilityServices(ctx));
    r.put("vpn", vpnActive(ctx));
    r.put("proxy", safeStr(() -> System.getProperty("http.proxyHost")));

    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    // Each TelephonyManager getter is wrapped separately, so one throwing leaves only its own
    // field null.
    r.put("simCountry", tm == null ? null : safeStr(tm::getSimCountryIso));
    r.put("netCountry", tm == null ? null : safeStr(tm::getNetworkCountryIso));
    r.put("simState", tm == null ? null : safeInt(tm::getSimState));

    r.put("tz", TimeZone.getDefault().getID());
    r.put("locale", Locale.getDefault().toLanguageTag());

    // Hash the Android ID and Widevine device id on-device so the raw hardware
    // identifier never crosses the wire (the server only sees a sha256).
    r.put("androidIdHash", sha256Hex(safeStr(
        () -> Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID))));
    // The hash is null when the DRM object cannot be created or the property read fails.
    r.put("widevineHash", widevineHash());

    r.put("installer", installer(ctx));
    // The hash covers only the first signer returned for this package.
    r.put("selfCertSha256", selfCertSha256(ctx));
    return r;
  }

  // ─── collectors (each defensive + bounded) ───────────────────────────────

  private static Integer globalInt(Context ctx, String key) {
    try {
      return Settings.Global.getInt(ctx.getContentResolver(), key);
    } catch (Throwable t) {
      return null;
    }
  }

  private static JSArray emulatorHits(Context ctx) {
    JSArray hits = new JSArray();
    // lower() maps null Build fields to "", so every startsWith/contains check below is simply
    // false for them.
    String fp = lower(Build.FINGERPRINT);
    String model = lower(Build.MODEL);
    String manufacturer = lower(Build.MANUFACTURER);
    String hardware = lower(Build.HARDWARE);
    String product = lower(Build.PRODUCT);
    String brand = lower(Build.BRAND);
    String device = lower(Build.DEVICE);

    // Build.* heuristics (the classic emulator fingerprints).
    if (fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("emulator")) hits.put("fingerprint");
    // Each rule adds one label at most, e.g. Build.HARDWARE "ranchu" adds only "hardware" whatever
    // the other fields hold.
    if (model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")) hits.put("model");
    if (manufacturer.contains("genymotion")) hits.put("genymotion");
    if (hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox")
        || hardware.contains("nox") || hardware.contains("ttvm")) hits.put("hardware");
    if (product.contains("sdk") || product.contains("emulator") || product.contains("vbox")
        || product.contains("nox")) hits.put("product");
    // Both brand and device must start with "generic" for this label.
    if (brand.startsWith("generic") && device.startsWith("generic")) hits.put("generic");

    // Emulator marker properties present on the system (a real device has "0"/absent).
    if ("1".equals(sysProp("ro.kernel.qemu")) || "1".equals(sysProp("ro.boot.qemu"))) hits.put("qemu");

    // Well-known emulator pipes / system files.
    for (String p : new String[]{"/dev/qemu_pipe", "/dev/socket/qemud",
        "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props"}) {
      // The break stops at the first existing path, so this list adds at most one "file:" entry.
      if (new File(p).exists()) { hits.put("file:" + p); break; }
    }
    // Vendor (non-QEMU) emulator markers.
    for (String p : new String[]{"/system/bin/nox-prop", "/system/bin/microvirtd",
        "/system/bin/ldinit", "/data/.bluestacks.prop", "/system/lib/libmumu.so"}) {
      // This loop stops at its first hit too, adding at most one "vendor:" entry.
      if (new File(p).exists()) { hits.put("vendor:" + p); break; }
    }

    return hits;
  }

  private static JSArray rootHits() {
    JSArray hits = new JSArray();
    // Matching is case-insensitive, since the tags are lowercased first.
    if (lower(Build.TAGS).contains("test-keys")) hits.put("test-keys");
    String[] paths = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk",
        "/sbin/.magisk", "/data/adb/magisk", "/data/adb/ksu", "/cache/.disable_magisk",
    };
    // Every existing path is reported, with no early exit, so several root markers can all appear.
    for (String p : paths) if (new File(p).exists()) hits.put(p);
    return hits;
  }

  private static final int HOOK_MAPS_MAX_LINES = 20000; // bound the scan

  private static JSArray hookHits() {
    JSArray hits = new JSArray();
    // Lowercased substrings to match in /proc/self/maps.
    String[] tokens = {"frida", "gum-js", "gadget", "xposed", "lsposed", "edxp", "substrate", "riru", "zygisk"};
    // seen keeps each token to one report, however many mapping lines contain it.
    boolean[] seen = new boolean[tokens.length];
    try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
      String line;
      // Reading stops at HOOK_MAPS_MAX_LINES or end of file, whichever comes first. A read failure
      // keeps whatever hits were already added.
      for (int lines = 0; lines < HOOK_MAPS_MAX_LINES && (line = br.readLine()) != null; lines++) {
        String lower = line.toLowerCase(Locale.ROOT);
        for (int i = 0; i < tokens.length; i++) {
          // A single line can match several tokens, e.g. a path containing "lsposed" also contains
          // "xposed" and adds both.
          if (!seen[i] && lower.contains(tokens[i])) { seen[i] = true; hits.put("maps:" + tokens[i]); }
        }
      }
    } catch (Throwable ignored) {}
    // Xposed-family framework bridge class injected into our process?
    try {
      // If the class loads in this process, "class:xposed" is added; any lookup failure is
      // silently ignored.
      Class.forName("de.robv.android.xposed.XposedBridge");
      hits.put("class:xposed");
    } catch (Throwable ignored) {}
    return hits;
  }

  private static Integer sensorCount(Context ctx) {
    try {
      SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
      // The result has three states: null when the service is missing or errors, 0 for a null
      // list, otherwise the sensor count.
      if (sm == null) return null;
      List<Sensor> list = sm.getSensorList(Sensor.TYPE_ALL);
      return list == null ? 0 : list.size();
    } catch (Throwable t) {
      return null;
    }
  }

  private static JSArray accessibilityServices(Context ctx) {
    JSArray pkgs = new JSArray();
    try {
      AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
      // A missing service yields an empty array, not null, unlike the other collectors.
      if (am == null) return pkgs;
      List<AccessibilityServiceInfo> list =
          am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
      for (AccessibilityServiceInfo info : list) {
        // Services without resolve or service info are skipped without counting toward the cap.
        if (info.getResolveInfo() != null && info.getResolveInfo().serviceInfo != null) {
          pkgs.put(info.getResolveInfo().serviceInfo.packageName);
          // The list is capped at 20 package names; an exception midway keeps the names already
          // added.
          if (pkgs.length() >= 20) break;
        }
      }
    } catch (Throwable ignored) {}
    return pkgs;
  }

  private static Boolean vpnActive(Context ctx) {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return null;
      Network active = cm.getActiveNetwork();
      // The result has three states: null means unknown, false means no active network, true means
      // the active network has VPN transport.
      if (active == null) return false;
      NetworkCapabilities caps = cm.getNetworkCapabilities(active);
      return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    } catch (Throwable t) {
      return null;
    }
  }

  // Widevine DRM scheme UUID.
  private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

  /** SHA-256 (hex) of MediaDrm's device-unique id; null on any failure/unsupported. */
  private static String widevineHash() {
    MediaDrm md = null;
    try {
      md = new MediaDrm(WIDEVINE_UUID);
      // The device-unique id bytes are hashed, so only the hex digest is returned.
      return sha256Hex(md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID));
    } catch (Throwable t) {
      return null;
    } finally {
      if (md != null) {
        // Release runs on both success and failure, and its own errors are swallowed so the return
        // value stands.
        try { md.release(); } catch (Throwable ignored) {}
      }
    }
  }

  /** Package that installed us (Play Store vs sideload) via the system installer. */
  private static String installer(Context ctx) {
    try {
      PackageManager pm = ctx.getPackageManager();
      // API 30 and later use install source info; older versions fall back to the deprecated
      // installer-name call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
      }
      @SuppressWarnings("deprecation")
      String i = pm.getInstallerPackageName(ctx.getPackageName());
      return i;
    } catch (Throwable t) {
      return null;
    }
  }

  /** sha256 (hex) of the first signer certificate of our own APK; null on failure. */
  private static String selfCertSha256(Context ctx) {
    try {
      PackageManager pm = ctx.getPackageManager();
      Signature[] sigs = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // A null signingInfo leaves sigs null, and the method returns null.
        if (pi.signingInfo != null) sigs = pi.signingInfo.getApkContentsSigners();
      } else {
        @SuppressWarnings("deprecation")
        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
        sigs = pi.signatures;
      }
      // Only the first signer's bytes are hashed; an empty or null array yields null.
      if (sigs == null || sigs.length == 0) return null;
      return sha256Hex(sigs[0].toByteArray());
    } catch (Throwable t) {
      return null;
    }
  }

  /** sha256 hex of s, or null if s is null (used to hash ANDROID_ID). */
  private static String sha256Hex(String s) {
    // The string is encoded as UTF-8 before hashing, so the same text always gives the same
    // digest.
    return s == null ? null : sha256Hex(s.getBytes(StandardCharsets.UTF_8));
  }

  /** sha256 hex of b, or null if b is null (used for cert DER + widevine id). */
  private static String sha256Hex(byte[] b) {
    if (b == null) return null;
    try {
      // The digest is 32 bytes, rendered below as 64 lowercase hex characters.
      byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
      StringBuilder sb = new StringBuilder(d.length * 2);
      // %02x on a negative byte prints its unsigned value, e.g. byte -1 becomes "ff" and 10
      // becomes "0a".
      for (byte x : d) sb.append(String.format("%02x", x));
      return sb.toString();
    } catch (Throwable t) {
      return null;
    }
  }

  // ─── plumbing ────────────────────────────────────────────────────────────

  private static String lower(String s) {
    // Locale.ROOT keeps the lowercasing independent of the device language.
    return s == null ? "" : s.toLowerCase(Locale.ROOT);
  }

  /** Read a system property via reflection (hidden android.os.SystemProperties API). */
  private static String sysProp(String key) {
    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      // The reflective call is static, hence the null receiver. A null result is normalised to ""
      // as well.
      Object v = c.getMethod("get", String.class).invoke(null, key);
      return v == null ? "" : v.toString();
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * Each safe* helper turns any Throwable from the lambda into null, so one failing probe leaves
   * only its own field null.
   */
  private static String safeStr(Supplier<String> f) { try { return f.get(); } catch (Throwable t) { return null; } }
  private static Integer safeInt(Supplier<Integer> f) { try { return f.get(); } catch (Throwable t) { return null; } }
  private static Boolean safeBool(Supplier<Boolean> f) { try { return f.get(); } catch (Throwable t) { return null; } }
}
