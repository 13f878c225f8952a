/*
 * Calls the Risk plugin through the page bridge and checks the device signals and key attestation
 * it returns. The plugin answers from its own thread. Each call therefore waits until the page's
 * last script changes before parsing it.
 */
package app.evdarex.giftpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import androidkeystore.AndroidKeyStoreProvider;
import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiskTest {
    private final Page page = new Page();

    private JSONObject call(String method, String options) throws Exception {
        String before = page.idle();
        page.call("Risk", method, options);
        return Page.result(page.await(before));
    }

    @Test
    public void getSignalsReportsBuildAndHitLists() throws Exception {
        JSONObject signals = call("getSignals", "{}").getJSONObject("data");
        // These values are fixed for this build and test SDK; the hit lists only need to be
        // present, whatever they hold.
        assertEquals(1, signals.getInt("v"));
        assertEquals(45, signals.getInt("versionCode"));
        assertEquals(35, signals.getInt("sdk"));
        assertEquals(Build.MODEL, signals.getString("model"));
        assertEquals(Build.FINGERPRINT, signals.getString("fingerprint"));
        for (String hits : new String[] {"emulatorHits", "rootHits", "hookHits"}) assertNotNull(signals.getJSONArray(hits));
    }

    @Test
    public void attestReturnsChainWhoseLeafHoldsChallengeAndEmptyChallengeIsRefused() throws Exception {
        // An empty challenge is refused with code bad_challenge.
        assertEquals("bad_challenge", call("attest", "{\"challenge\":\"\"}").getJSONObject("error").getString("code"));

        // Adds a keystore provider for the test JVM; the finally block removes it so later tests
        // do not see it.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            JSONObject out = call("attest", "{\"challenge\":\"nonce-42\"}").getJSONObject("data");
            // strongBox is false in this environment.
            assertFalse(out.getBoolean("strongBox"));
            JSONArray chain = out.getJSONArray("chain");
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate[] certs = new X509Certificate[chain.length()];
            for (int i = 0; i < certs.length; i++) {
                // Each chain entry is a Base64 DER certificate, leaf first.
                certs[i] = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(Base64.getDecoder().decode(chain.getString(i))));
            }
            assertEquals(2, certs.length);
            // The leaf must be signed by the next certificate and hold its own EC key, distinct
            // from the issuer's.
            certs[0].verify(certs[1].getPublicKey());
            assertEquals("EC", certs[0].getPublicKey().getAlgorithm());
            assertFalse(certs[0].getPublicKey().equals(certs[1].getPublicKey()));
            // The Android key attestation extension holds a KeyDescription sequence whose fifth
            // element, index 4, is the attestation challenge.
            ASN1Sequence description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(
                    certs[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets());
            assertArrayEquals("nonce-42".getBytes(), ASN1OctetString.getInstance(description.getObjectAt(4)).getOctets());
        } finally {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
    }
}
