/*
 * Exercises the login link end to end. The nonce comes from the Device plugin through the page
 * bridge, and the link arrives as a new VIEW intent on MainActivity. The test then compares the
 * page's last evaluated script before and after. If that script is unchanged after a link, no
 * event reached the page.
 */
package app.evdarex.giftpop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {
    private final Page page = new Page();

    private String nonce() throws Exception {
        return Page.result(page.call("Device", "issueAuthNonce", "{}")).getJSONObject("data").getString("nonce");
    }

    private String link(String d, String n) {
        // Returns the last script sent to the page; when the page already listens, this is the
        // event's delivery.
        page.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("giftpop://auth?d=" + d + "&n=" + n)));
        return page.idle();
    }

    @Test
    public void authLinkWithIssuedNonceHandsTelegramDataToPageOnce() throws Exception {
        String d = "eyJpZCI6MSwiZmlyc3RfbmFtZSI6IkFubj8ifQ==";
        String n = nonce();
        link(d, n); // before the page listens: kept for it
        JSONObject event = Page.result(page.listen("Device", "telegramAuth")).getJSONObject("data");
        assertEquals(1, event.getInt("id"));
        assertEquals("Ann?", event.getString("first_name"));

        String before = page.idle();
        // Replaying the consumed nonce, or sending one never issued, leaves the last script
        // unchanged, so no second event was sent.
        assertEquals("replay", before, link(d, n));
        assertEquals("unknown nonce", before, link(d, "0123abcd"));
    }

    @Test
    public void urlSafePayloadDecodesAndNonJsonHandsNothing() throws Exception {
        page.listen("Device", "telegramAuth");
        // The URL-safe alphabet without padding must decode too; the non-ASCII and reserved
        // characters check the UTF-8 round trip.
        String urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"id\":5,\"name\":\"Zoë ~?>\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("Zoë ~?>", Page.result(link(urlSafe, nonce())).getJSONObject("data").getString("name"));

        // A valid nonce with a body that is not JSON still yields no event.
        String n = nonce();
        String before = page.idle();
        String notJson = Base64.getEncoder().encodeToString("not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(before, link(notJson, n));
    }
}
