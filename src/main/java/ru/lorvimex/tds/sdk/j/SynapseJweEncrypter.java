/*
 * Encrypts JWE content with the key itself, so the result has no encrypted key part. encrypt
 * builds the IV from the content version and hands key, IV, clear text and additional data to
 * nimbus AESCBC's authenticated encryption. It then returns the IV, ciphertext and tag
 * Base64URL-encoded.
 */
package ru.lorvimex.tds.sdk.j;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.impl.AESCBC;
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText;
import com.nimbusds.jose.crypto.impl.DirectCryptoProvider;
import com.nimbusds.jose.util.Base64URL;

import javax.crypto.spec.SecretKeySpec;

/**
 * JWE encrypter for "dir" with A128CBC-HS256 whose IV is not random: 16 bytes, zero but the last,
 * which is the content version. The key is the 32-byte MAC and AES key of A128CBC-HS256.
 */
public class SynapseJweEncrypter extends DirectCryptoProvider implements JWEEncrypter {
    private final byte contentVersion;

    public SynapseJweEncrypter(byte[] key, byte contentVersion) throws JOSEException {
        // DirectCryptoProvider throws a JOSEException for a key whose length fits none of the
        // content encryption methods it knows.
        super(new SecretKeySpec(key, "AES"));
        this.contentVersion = contentVersion;
    }

    @Override
    public JWECryptoParts encrypt(JWEHeader header, byte[] clearText, byte[] aad) throws JOSEException {
        byte[] iv = new byte[16];
        // Version 1 gives fifteen zero bytes then 0x01, which encodes as AAAAAAAAAAAAAAAAAAAAAQ,
        // the IV that CryptoUtilsTest expects.
        iv[15] = contentVersion;

        AuthenticatedCipherText cipherText = AESCBC.encryptAuthenticated(getKey(), iv, clearText, aad,
                getJCAContext().getContentEncryptionProvider(), getJCAContext().getMACProvider());

        return new JWECryptoParts(header, null, Base64URL.encode(iv),
                Base64URL.encode(cipherText.getCipherText()), Base64URL.encode(cipherText.getAuthenticationTag()));
    }
}
