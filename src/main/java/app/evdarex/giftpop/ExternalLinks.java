package app.evdarex.giftpop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Locale;

final class ExternalLinks {
    private ExternalLinks() {}

    /** Opens a URL through Google Play, an intent: URI, a market: link or the browser. */
    static boolean open(Context context, String rawUrl) {
        // A null context or URL returns false instead of throwing, so false always means nothing
        // was opened.
        if (context == null || rawUrl == null) {
            return false;
        }
        // Trimming first lets the empty check also reject a whitespace-only string.
        String url = rawUrl.trim();
        if (url.isEmpty()) {
            return false;
        }

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        // A relative reference such as "/path" parses with no scheme and is rejected here.
        if (scheme == null) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device locale, so "HTTPS" still matches
        // the case labels.
        scheme = scheme.toLowerCase(Locale.ROOT);

        // Prefer the native Play target for app-store and Play web URLs. Fall back to the
        // original URL below if Google Play is unavailable or rejects the intent.
        if (openPlayListing(context, uri, scheme)) {
            return true;
        }

        switch (scheme) {
            case "intent":
                return openIntentUri(context, url);
            case "market":
                return startView(context, uri);
            case "http":
            case "https":
                return openHttp(context, uri);
            default:
                // Unknown schemes are blocked.
                return false;
        }
    }

    private static boolean openPlayListing(Context context, Uri uri, String scheme) {
        // A missing host or path becomes an empty string, so the equality checks below fail
        // instead of throwing.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean marketDetails = "market".equals(scheme) && "details".equals(host);
        boolean webListing = ("http".equals(scheme) || "https".equals(scheme))
                && "play.google.com".equals(host)
                && ("/store/apps/details".equals(path) || "/d".equals(path));
        if (!marketDetails && !webListing) {
            return false;
        }

        String packageId;
        String referrer;
        try {
            packageId = uri.getQueryParameter("id");
            referrer = uri.getQueryParameter("referrer");
        } catch (Exception e) {
            return false;
        }
        // Only letters, digits, underscore and dot are accepted, 1 to 255 of them.
        // "com.example.app" passes, but an id containing "/" or "&" returns false, and the
        // original URL then goes through the scheme switch.
        if (packageId == null || !packageId.matches("[A-Za-z0-9_.]{1,255}")) {
            return false;
        }

        // The new URI keeps only id and referrer, so any other query parameters of the original
        // link are dropped.
        Uri.Builder market = new Uri.Builder()
                .scheme("market")
                .authority("details")
                .appendQueryParameter("id", packageId);
        if (referrer != null && !referrer.isEmpty()) {
            market.appendQueryParameter("referrer", referrer);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, market.build());
        // If the Play Store app is missing or disabled, startActivity throws and the false result
        // lets open fall back to the original URL.
        intent.setPackage("com.android.vending");
        // NEW_TASK is needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private static boolean openHttp(Context context, Uri uri) {
        // Any exception from building or launching the Custom Tab leads to the plain VIEW
        // fallback, not only a missing browser.
        try {
            CustomTabsIntent customTabs = new CustomTabsIntent.Builder().build();
            customTabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabs.launchUrl(context, uri);
            return true;
        } catch (Exception ignored) {
            // Fall back to a plain VIEW intent if Custom Tabs cannot be launched.
            return startView(context, uri);
        }
    }

    private static boolean openIntentUri(Context context, String rawUrl) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME parses the intent:...#Intent;...;end form, including extras such
            // as browser_fallback_url.
            intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            return false;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With the selector and component cleared and BROWSABLE added, the intent resolves only
        // through intent filters that accept browsable links, not to a named component.
        intent.setSelector(null);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException notInstalled) {
            String fallback = intent.getStringExtra("browser_fallback_url");
            // Skipping a fallback equal to the raw URL stops open from recursing into the same
            // intent URI.
            if (fallback != null && !fallback.equals(rawUrl)) {
                return open(context, fallback);
            }
            return false;
        }
    }

    private static boolean startView(Context context, Uri uri) {
        try {
            // Returns false when no installed app handles the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        }
    }
}
