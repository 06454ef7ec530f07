package org.syterio.taro.commons.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the AES key of the stored data and makes the AES/GCM ciphers that use it.
 * The key is the SHA-256 digest of the secret it is built from.
 */
public final class CipherFactory {

    static final int IV_LENGTH = 12;

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_LENGTH_BITS = 128;

    private final SecretKey mSecretKey;

    CipherFactory(String secret) {
        mSecretKey = deriveKey(secret);
    }

    public SecretKey getSecretKey() {
        return mSecretKey;
    }

    /** A cipher of the given Cipher mode with this factory's key and the given 12-byte IV. */
    Cipher getCipher(int mode, byte[] iv) throws GeneralSecurityException {
        return newCipher(mode, mSecretKey, iv);
    }

    static Cipher newCipher(int mode, SecretKey key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        return cipher;
    }

    static SecretKey deriveKey(String secret) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
