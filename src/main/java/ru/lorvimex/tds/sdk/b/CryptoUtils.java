/*
 * Wraps Nimbus JOSE and JCA calls and turns library failures into SDKRuntimeException after
 * logging them. JWS checking first validates the x5c chain up to a given root and only then checks
 * the signature with the leaf key. Encryption always uses A128CBC-HS256 for content, with the
 * content key given directly, derived by ECDH from a fresh P-256 pair plus a party string, or
 * wrapped with RSA-OAEP-256. A static block registers the BouncyCastle provider once, when the
 * class loads, before any method runs.
 */
package ru.lorvimex.tds.sdk.b;

import com.emvco3ds.sdk.spec.SDKRuntimeException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.j.SynapseJweEncrypter;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;

/**
 * Crypto helpers for 3DS: JWS verification, JWE encryption and decryption
 */
public class CryptoUtils {

    static {
        // Removing any provider already named "BC" first lets the library singleton take that
        // name, since addProvider does not add a provider whose name is already installed.
        Security.removeProvider("BC");
        Security.addProvider(BouncyCastleProviderSingleton.getInstance());
    }

    /**
     * Validates JWS
     *
     * @param jws               JWS to check
     * @param rootCaCertificate root certificate that is trusted for use
     * @return JWS payload, if JWS is valid
     * @throws SDKRuntimeException if validation fails
     */
    public static String verifyJws(String jws, X509Certificate rootCaCertificate) throws SDKRuntimeException {
        JWSObject jwsObject;
        try {
            jwsObject = JWSObject.parse(jws);
        } catch (ParseException e) {
            Logger.log(LogLevel.ERROR, "JWS parse error", e);
            throw new SDKRuntimeException("JWS parsing failed");
        }

        List<Base64> x5c = jwsObject.getHeader().getX509CertChain();
        // The last x5c entry is the one checked against the trusted root, so it is treated as the
        // top of the chain.
        X509Certificate acsCert = X509CertUtils.parse(x5c.get(x5c.size() - 1).decode());

        try {
            // Validity dates of this entry are checked here, those of the others in the loop below.
            acsCert.checkValidity();
        } catch (CertificateExpiredException e) {
            String message = "ACS certificate expired";
            Logger.log(LogLevel.ERROR, message, e);
            throw new SDKRuntimeException(message);
        } catch (CertificateNotYetValidException e) {
            String message = "ACS certificate not yet valid";
            Logger.log(LogLevel.ERROR, message, e);
            throw new SDKRuntimeException(message);
        }

        try {
            PublicKey rootPublicKey = rootCaCertificate.getPublicKey();

            // verify throws unless the signature was made with the root's private key; any such
            // failure becomes SDKRuntimeException.
            acsCert.verify(rootPublicKey);
        } catch (Exception e) {
            String message = "ACS certificate verification failed";
            Logger.log(LogLevel.ERROR, message, e);
            throw new SDKRuntimeException(message);
        }

        // Every certificate in the chain must be valid now and signed by the next one
        try {
            // Example with three entries [leaf, middle, top]: top was already checked against the
            // root; i = 0 verifies leaf with middle's key and i = 1 verifies middle with top's.
            // With a single entry the loop does not run, so that certificate must be signed by the
            // root itself.
            for (int i = 0; i < x5c.size() - 1; i++) {
                X509Certificate cert = X509CertUtils.parse(x5c.get(i).decode());
                X509Certificate issuerCert = X509CertUtils.parse(x5c.get(i + 1).decode());
                cert.checkValidity();
                cert.verify(issuerCert.getPublicKey());
            }
        } catch (Exception e) {
            String message = "ACS certificate verification failed";
            Logger.log(LogLevel.ERROR, message, e);
            throw new SDKRuntimeException(message);
        }

        JWSVerifier jwsVerifier;
        try {
            JWSAlgorithm jwsAlgorithm = jwsObject.getHeader().getAlgorithm();
            List<Base64> x509CertChain = jwsObject.getHeader().getX509CertChain();
            // The verifier is picked from the header alg, and in both branches its key comes from
            // the first x5c entry, whose chain was just checked.
            if (jwsAlgorithm.equals(JWSAlgorithm.PS256) || jwsAlgorithm.equals(JWSAlgorithm.RS256)) {
                byte[] leafCert = x509CertChain.get(0).decode();
                RSAPublicKey rsaPublicKey = (RSAPublicKey) X509CertUtils
                        .parse(leafCert).getPublicKey();
                jwsVerifier = new RSASSAVerifier(rsaPublicKey);
            } else if (jwsAlgorithm.equals(JWSAlgorithm.ES256)) {
                byte[] leafCert = x509CertChain.get(0).decode();
                ECPublicKey ecPublicKey = (ECPublicKey) X509CertUtils
                        .parse(leafCert).getPublicKey();
                jwsVerifier = new ECDSAVerifier(ecPublicKey);
            } else {
                // Any alg other than PS256, RS256 or ES256 is rejected, for example ES384.
                String message = "Unsupported algorithm";
                Logger.log(LogLevel.ERROR, message + ": " + jwsAlgorithm);
                throw new SDKRuntimeException(message);
            }

            // Points the verifier at the provider registered in the static block rather than at
            // the default JCA lookup.
            jwsVerifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());

            // A false result means the signature does not match the header and payload;
            // JOSEException covers errors while running the check.
            if (!jwsObject.verify(jwsVerifier)) {
                String message = "JWS validation failed";
                Logger.log(LogLevel.ERROR, message);
                throw new SDKRuntimeException(message);
            }
        } catch (JOSEException e) {
            String message = "JWS validation error";
            Logger.log(LogLevel.ERROR, message, e);
            throw new SDKRuntimeException(message);
        }
        // The payload is returned in its string form only after every check above has passed.
        return jwsObject.getPayload().toString();
    }

    /**
     * Converts EC KeyPair (public and private key) to JWK
     */
    public static JWK toJwk(KeyPair ecKeyPair) throws SDKRuntimeException {
        try {
            // The curve is fixed to P-256 rather than read from the key, so the pair must be a
            // P-256 pair such as the one generateEphemeralKeyPair makes; a non-EC pair fails the
            // casts and the failure is wrapped.
            return new ECKey.Builder(Curve.P_256, (ECPublicKey) ecKeyPair.getPublic())
                    .privateKey((ECPrivateKey) ecKeyPair.getPrivate())
                    .build();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to convert key pair to JWK", e);
            throw new SDKRuntimeException("Unable to convert key pair to JWK", e);
        }
    }

    /**
     * Encrypts JWT content by specified key
     *
     * @param content Content to encrypt
     * @param keyId   Key id to pass in JWT
     * @param key     Key to encrypt
     * @return JWT
     */
    public static String encryptDirect(String content, String keyId, SecretKey key, byte contentVersion) {
        // Only JOSEException is caught and wrapped; other runtime exceptions reach the caller
        // unchanged.
        try {
            JWEObject jweObject;

            // Request JWT encrypted with A128CBC-HS256 and "dir" algorithm
            JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                    .keyID(keyId)
                    .build();

            // Create the payload
            Payload payload = new Payload(content);

            // Create a JWE object with the header and payload
            jweObject = new JWEObject(header, payload);

            // Perform the encryption with the first 32 bytes of the key
            SynapseJweEncrypter synapseJweEncrypter = new SynapseJweEncrypter(
                    Arrays.copyOfRange(key.getEncoded(), 0, 32), contentVersion);
            // Encryption is done by SynapseJweEncrypter with contentVersion rather than by
            // DirectEncrypter.
            jweObject.encrypt(synapseJweEncrypter);

            // serialize yields the compact JWE form of five dot-separated Base64URL parts.
            return jweObject.serialize();
        } catch (JOSEException e) {
            Logger.log(LogLevel.ERROR, "Error on parse JWE object", e);
            throw new SDKRuntimeException("Error on parse JWE object");
        }
    }

    /**
     * Encrypts JWT content by specified key using ECDH derivation
     *
     * @param content       Content to encrypt
     * @param certPublicKey Key to encrypt
     * @param party         party info for key deriving
     * @return JWT
     * @throws SDKRuntimeException if encryption fails
     */
    public static String encryptEcdh(String content, ECPublicKey certPublicKey, String party) throws SDKRuntimeException {
        try {
            // Parsing is only a check: content must be a JSON claims set or a ParseException ends
            // the method, yet the original string, not the parsed claims, is what gets encrypted.
            JWTClaimsSet.parse(content);

            KeyPair ourKeyPair = generateEphemeralKeyPair();
            // The shared key comes from the peer's public key and the fresh private key; the
            // receiver can rebuild it from its own private key and the epk header.
            SecretKey derivedKey = deriveSecret(certPublicKey, (ECPrivateKey) ourKeyPair.getPrivate(), party);


            // Only the public half goes into the header, so the ephemeral private key never leaves
            // this method.
            JWK epk = new ECKey.Builder(Curve.P_256, (ECPublicKey) ourKeyPair.getPublic()).build();


            // alg is dir because the derived key itself is the content key; its 256 bits match
            // what A128CBC-HS256 requires.
            JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                    .ephemeralPublicKey(ECKey.parse(epk.toJSONString()))
                    .build();

            Payload payload = new Payload(content);
            JWEObject jweObject = new JWEObject(header, payload);
            jweObject.encrypt(new DirectEncrypter(derivedKey));
            return jweObject.serialize();

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to encrypt data", e);
            throw new SDKRuntimeException("Unable to encrypt data", e);
        }
    }

    /**
     * Encrypts JWT content by specified key using RSA
     *
     * @param content   Content to encrypt
     * @param publicKey Key to encrypt
     * @return JWT
     * @throws SDKRuntimeException if encryption fails
     */
    public static String encryptRsa(String content, RSAPublicKey publicKey) throws SDKRuntimeException {
        try {
            JWTClaimsSet jwtClaims;
            // Unlike encryptEcdh, the parsed claims, not the raw string, become the encrypted
            // payload.
            jwtClaims = JWTClaimsSet.parse(content);


            EncryptedJWT encryptedJWT = new EncryptedJWT(new JWEHeader(
                    JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256), jwtClaims);

            // RSA-OAEP-256 wraps a fresh random content key with the public key, and the JWE
            // carries that wrapped key in its second part.
            encryptedJWT.encrypt(new RSAEncrypter(publicKey));

            return encryptedJWT.serialize();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to encrypt data", e);
            throw new SDKRuntimeException("Unable to encrypt data", e);
        }
    }

    public static KeyPair generateEphemeralKeyPair() throws SDKRuntimeException {
        KeyPairGenerator kpg = null;
        // Curve.P_256.getStdName() gives the standard curve name that the JCA generator expects.
        ECGenParameterSpec spec = new ECGenParameterSpec(Curve.P_256.getStdName());

        try {
            kpg = KeyPairGenerator.getInstance("EC");
            // A fresh SecureRandom seeds the generator, so each call returns a new key pair.
            kpg.initialize(spec, new SecureRandom());
            return kpg.generateKeyPair();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to generate ephemeral key pair", e);
            throw new SDKRuntimeException("Unable to generate ephemeral key pair", e);
        }
    }

    public static SecretKey deriveSecret(ECPublicKey remotePublicKey,
                                          ECPrivateKey localPrivateKey,
                                          String party) {
        try {
            // The null provider argument leaves the choice of JCA provider to the default lookup.
            SecretKey sharedSecret = ECDH.deriveSharedSecret(remotePublicKey, localPrivateKey, null);
            ConcatKDF concatKDF = new ConcatKDF("SHA-256");

            // Concat KDF with SHA-256 stretches the shared secret to a 256-bit key. AlgorithmID
            // and PartyUInfo are null, party is PartyVInfo, SuppPubInfo is 256 and SuppPrivInfo is
            // absent, so both sides must pass the same party string to derive the same key.
            return concatKDF.deriveKey(
                    sharedSecret,
                    256,
                    ConcatKDF.encodeStringData(null),
                    ConcatKDF.encodeDataWithLength((Base64URL) null),
                    ConcatKDF.encodeDataWithLength(Base64URL.encode(party)),
                    ConcatKDF.encodeIntData(256),
                    ConcatKDF.encodeNoData()
            );
        } catch (Exception e) {
            // Unlike the other methods, this one wraps failures without logging them.
            throw new SDKRuntimeException("Unable to generate ECDH secret", e);
        }
    }

    /**
     * Decrypts content with the specified key
     *
     * @param content Content to decrypt
     * @param key     Decryption key
     * @return Decrypted content
     */
    public static String decryptDirect(String content, SecretKey key) {
        try {

            // Parse into JWE object
            JWEObject jweObject = JWEObject.parse(content);


            // Perform decryption
            DirectDecrypter decrypter = new DirectDecrypter(key);
            // DirectDecrypter checks the key length against the enc header; a mismatched key,
            // altered ciphertext or a bad tag fails with JOSEException, which is reported as
            // SDKRuntimeException.
            jweObject.decrypt(decrypter);

            // Extract payload
            return jweObject.getPayload().toString();
        } catch (ParseException | JOSEException e) {
            Logger.log(LogLevel.ERROR, "Error on parse JWE object", e);
            throw new SDKRuntimeException("Error on parse JWE object");
        }
    }
}
