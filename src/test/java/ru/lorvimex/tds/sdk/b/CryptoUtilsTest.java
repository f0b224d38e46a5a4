/*
 * Checks CryptoUtils against keys and certificates made on the spot. keys gives RSA 2048 or
 * 256-bit EC pairs, certificate issues an X.509 certificate signed with SHA256withRSA by the
 * issuer's key, and sign makes a compact JWS whose x5c header holds the chain. verifyJws must
 * return the payload of RS256 and ES256 tokens whose chain leads to the given root. It must reject
 * each broken case with its own SDKRuntimeException message. The other tests round-trip direct,
 * ECDH and RSA encryption and check the JWK made from an ephemeral key pair.
 */
package ru.lorvimex.tds.sdk.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.emvco3ds.sdk.spec.SDKRuntimeException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.EncryptedJWT;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    private static final String CLAIMS = "{\"sdkTransID\":\"t-1\"}";
    private static final long DAY = 86_400_000L;

    private static KeyPair keys(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(algorithm.equals("EC") ? 256 : 2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
                                               long notAfter) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=" + issuer), BigInteger.valueOf(now), new Date(now - 2 * DAY), new Date(notAfter),
                new X500Name("CN=" + subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static String sign(JWSAlgorithm algorithm, JWSSigner signer, X509Certificate... chain) throws Exception {
        List<Base64> x5c = Arrays.asList(new Base64[chain.length]);
        for (int i = 0; i < chain.length; i++) {
            // x5c keeps the order given, leaf first, then the intermediate; these tests never
            // include the root, which goes to verifyJws instead.
            x5c.set(i, Base64.encode(chain[i].getEncoded()));
        }
        JWSObject jws = new JWSObject(new JWSHeader.Builder(algorithm).x509CertChain(x5c).build(), new Payload(CLAIMS));
        jws.sign(signer);
        return jws.serialize();
    }

    @Test
    public void verifyJwsChecksChainRootAndSignature() throws Exception {
        long later = System.currentTimeMillis() + DAY;
        KeyPair rootKeys = keys("RSA");
        KeyPair acsKeys = keys("RSA");
        KeyPair rsaLeafKeys = keys("RSA");
        KeyPair ecLeafKeys = keys("EC");
        X509Certificate root = certificate("root", rootKeys, "root", rootKeys.getPrivate(), later);
        X509Certificate acs = certificate("acs", acsKeys, "root", rootKeys.getPrivate(), later);
        X509Certificate rsaLeaf = certificate("leaf", rsaLeafKeys, "acs", acsKeys.getPrivate(), later);
        X509Certificate ecLeaf = certificate("leaf", ecLeafKeys, "acs", acsKeys.getPrivate(), later);

        String rs256 = sign(JWSAlgorithm.RS256, new RSASSASigner(rsaLeafKeys.getPrivate()), rsaLeaf, acs);
        // The chain runs rsaLeaf to acs to root, each certificate signed by the next one's key.
        assertEquals(CLAIMS, CryptoUtils.verifyJws(rs256, root));
        String es256 = sign(JWSAlgorithm.ES256, new ECDSASigner((ECPrivateKey) ecLeafKeys.getPrivate()), ecLeaf, acs);
        assertEquals(CLAIMS, CryptoUtils.verifyJws(es256, root));

        String[] parts = rs256.split("\\.");
        // Only the payload changes, so chain and header pass but the signature no longer matches.
        String changed = parts[0] + "." + Base64URL.encode("{\"sdkTransID\":\"t-2\"}") + "." + parts[2];
        X509Certificate expiredAcs = certificate("acs", acsKeys, "root", rootKeys.getPrivate(), System.currentTimeMillis() - DAY);
        // Same name as root but made with the acs key, so a chain issued by the real root does not
        // verify against it.
        X509Certificate otherRoot = certificate("root", acsKeys, "root", acsKeys.getPrivate(), later);
        // An expired leaf is reported as a verification failure, unlike the expired intermediate
        // above.
        X509Certificate expiredLeaf = certificate("leaf", rsaLeafKeys, "acs", acsKeys.getPrivate(), System.currentTimeMillis() - DAY);
        // Names acs as issuer but is signed with the root key, so the acs key does not verify it.
        X509Certificate foreignLeaf = certificate("leaf", rsaLeafKeys, "acs", rootKeys.getPrivate(), later);
        String[][] rejected = {
                {"not a jws", "JWS parsing failed"},
                {changed, "JWS validation failed"},
                {sign(JWSAlgorithm.RS256, new RSASSASigner(rsaLeafKeys.getPrivate()), rsaLeaf, expiredAcs), "ACS certificate expired"},
                {sign(JWSAlgorithm.RS256, new RSASSASigner(rsaLeafKeys.getPrivate()), expiredLeaf, acs), "ACS certificate verification failed"},
                {sign(JWSAlgorithm.RS256, new RSASSASigner(rsaLeafKeys.getPrivate()), foreignLeaf, acs), "ACS certificate verification failed"},
                {sign(JWSAlgorithm.HS256, new MACSigner(new byte[32]), rsaLeaf, acs), "Unsupported algorithm"},
        };
        for (String[] jwsAndMessage : rejected) {
            assertEquals(jwsAndMessage[1], assertThrows(SDKRuntimeException.class,
                    () -> CryptoUtils.verifyJws(jwsAndMessage[0], root)).getMessage());
        }
        assertEquals("ACS certificate verification failed", assertThrows(SDKRuntimeException.class,
                () -> CryptoUtils.verifyJws(rs256, otherRoot)).getMessage());
    }

    @Test
    public void encryptDirectRoundTrip() throws Exception {
        byte[] bytes = new byte[48];
        Arrays.fill(bytes, (byte) 7);
        // bytes[40] lies past the first 32 bytes, so the later decryption with
        // Arrays.copyOf(bytes, 32) succeeding shows encryptDirect keys with the first 32 bytes
        // only.
        bytes[40] = 1;
        String jwe = CryptoUtils.encryptDirect(CLAIMS, "key-1", new SecretKeySpec(bytes, "AES"), (byte) 1);

        JWEObject parsed = JWEObject.parse(jwe);
        assertEquals("key-1", parsed.getHeader().getKeyID());
        // Content version 1 gives an IV of fifteen zero bytes then 1, shown here in Base64URL.
        assertEquals("AAAAAAAAAAAAAAAAAAAAAQ", parsed.getIV().toString());
        assertEquals(CLAIMS, CryptoUtils.decryptDirect(jwe, new SecretKeySpec(Arrays.copyOf(bytes, 32), "AES")));
        // A different key fails authentication, which decryptDirect reports as
        // SDKRuntimeException.
        assertThrows(SDKRuntimeException.class, () -> CryptoUtils.decryptDirect(jwe, new SecretKeySpec(new byte[32], "AES")));
    }

    @Test
    public void encryptEcdhDecryptsWithDerivedKey() throws Exception {
        KeyPair receiver = CryptoUtils.generateEphemeralKeyPair();
        String jwe = CryptoUtils.encryptEcdh(CLAIMS, (ECPublicKey) receiver.getPublic(), "acs-1");

        ECPublicKey epk = JWEObject.parse(jwe).getHeader().getEphemeralPublicKey().toECKey().toECPublicKey();
        // The receiver rebuilds the content key from the header's ephemeral public key, its own
        // private key and the same acs-1 string.
        SecretKey key = CryptoUtils.deriveSecret(epk, (ECPrivateKey) receiver.getPrivate(), "acs-1");
        assertEquals(CLAIMS, CryptoUtils.decryptDirect(jwe, key));
        // Text that is not JSON is refused with SDKRuntimeException.
        assertThrows(SDKRuntimeException.class,
                () -> CryptoUtils.encryptEcdh("not claims", (ECPublicKey) receiver.getPublic(), "acs-1"));
    }

    @Test
    public void encryptRsaDecryptsWithPrivateKey() throws Exception {
        KeyPair receiver = keys("RSA");
        EncryptedJWT jwt = EncryptedJWT.parse(CryptoUtils.encryptRsa(CLAIMS, (RSAPublicKey) receiver.getPublic()));
        jwt.decrypt(new RSADecrypter(receiver.getPrivate()));
        // The RSA result parses as an encrypted JWT, so plain nimbus decryption with the private
        // key recovers the claim.
        assertEquals("t-1", jwt.getJWTClaimsSet().getStringClaim("sdkTransID"));
    }

    @Test
    public void toJwkKeepsPrivateKey() {
        ECKey jwk = (ECKey) CryptoUtils.toJwk(CryptoUtils.generateEphemeralKeyPair());
        assertEquals(Curve.P_256, jwk.getCurve());
        assertTrue(jwk.isPrivate());
    }
}
