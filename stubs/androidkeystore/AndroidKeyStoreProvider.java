// Stand-in for the device's hardware keystore, the "AndroidKeyStore" java.security provider,
// which Robolectric lacks. Like a device without StrongBox it refuses a StrongBox-backed spec.
// Its "EC" KeyPairGenerator makes a real P-256 key pair and stores under the spec's alias a chain
// of a leaf for the new key, holding the attestation challenge in the key-attestation extension,
// and a stand-in root that signs it. Installed as the device would: Security.addProvider.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final ASN1ObjectIdentifier KEY_ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    /** The keys and signatures come from BouncyCastle. */
    static final Provider BC = new BouncyCastleProvider();
    /** The device's entries: alias to certificate chain, leaf first. */
    static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException();
            try {
                KeyPair root = newP256();
                KeyPair key = newP256();
                X500Name rootName = new X500Name("CN=Stand-in Attestation Root");
                X509Certificate rootCert = sign(rootName, rootName, root.getPublic(), root.getPrivate(), null);
                // The versions and security levels below are fixed values here, not read from
                // keystore hardware as on a device.
                byte[] challenge = spec.getAttestationChallenge();
                // KeyDescription: versions, security levels (1 = TEE), challenge, uniqueId, two AuthorizationLists.
                ASN1Encodable description = new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(3), new ASN1Enumerated(1), new ASN1Integer(4), new ASN1Enumerated(1),
                    new DEROctetString(challenge == null ? new byte[0] : challenge), new DEROctetString(new byte[0]),
                    new DERSequence(), new DERSequence()});
                X509Certificate leaf = sign(new X500Name("CN=Android Keystore Key"), rootName, key.getPublic(),
                    root.getPrivate(), description);
                // The chain is just the leaf and a root made anew on each call, unlike a device,
                // whose attestation chain ends at a Google attestation root.
                CHAINS.put(spec.getKeystoreAlias(), new Certificate[] {leaf, rootCert});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static KeyPair newP256() throws Exception {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            return kpg.generateKeyPair();
        }

        private static X509Certificate sign(X500Name subject, X500Name issuer, java.security.PublicKey key,
                PrivateKey signer, ASN1Encodable attestation) throws Exception {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 365L * 86_400_000L), subject, key);
            if (attestation != null) builder.addExtension(KEY_ATTESTATION, false, attestation);
            return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer)));
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return CHAINS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { CHAINS.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAINS.keySet()); }
        @Override public int engineSize() { return CHAINS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CHAINS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Always null here, whereas the real AndroidKeyStore returns the private key of a key
         * entry, so a Signature cannot be set up from this store.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        /**
         * Null here, unlike the real store, which gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Null here, whereas the real store looks for an entry holding this certificate and
         * returns its alias.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
