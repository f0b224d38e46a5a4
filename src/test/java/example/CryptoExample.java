/*
 * Encrypts the text with CryptoUtils.encryptDirect under a random 32-byte key, key id demo-key and
 * content version 1. It then decrypts it with the same key and prints both, so the second line
 * should repeat the input.
 */
package example;

import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.b.CryptoUtils;

/**
 * Encrypts the text given (-Dtext=...) with a fresh key as a compact JWE, then decrypts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoExample {
    @Test
    public void run() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String jwe = CryptoUtils.encryptDirect(System.getProperty("text", "{\"sdkTransID\":\"demo\"}"), "demo-key",
                new SecretKeySpec(key, "AES"), (byte) 1);
        System.out.println("JWE: " + jwe);
        System.out.println("Decrypted: " + CryptoUtils.decryptDirect(jwe, new SecretKeySpec(key, "AES")));
    }
}
