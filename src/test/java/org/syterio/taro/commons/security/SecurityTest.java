/*
 * Runs under Robolectric with a plain Application, so each test sets up Security by hand through
 * the encryptor helper. That helper gives Security a key provider built from a secret and returns
 * its Encryptor. One test wraps real SharedPreferences and checks that values read back while the
 * raw store shows neither plain names nor plain values. The other writes an encrypted file with
 * one secret and checks that a different secret fails to read it.
 */
package org.syterio.taro.commons.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Stored preferences and files are encrypted with the key the app derives, and only that key reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecurityTest {
    private static Encryptor encryptor(String secret) {
        // The tests rely on each call switching Security to the key of this secret: the wrong-key
        // test calls encryptor("two") after encryptor("one") and expects a different key.
        Security.init(RuntimeEnvironment.getApplication(), new KeyProvider() {
            @Override
            public String getKey() {
                return getKey("org.aldevan.taro.demo");
            }

            @Override
            public String getKey(String name) {
                // The secret is part of the hashed input, so "one" and "two" give different key
                // inputs for the same name.
                return Hash.sha256Hex(name + secret, name + "salt");
            }
        });
        return Security.getInstance().getEncryptor();
    }

    @Test
    public void anEncryptedPreferenceReadsBackAndIsNotStoredInPlain() {
        SharedPreferences file = RuntimeEnvironment.getApplication().getSharedPreferences("taro", Context.MODE_PRIVATE);
        SharedPreferences prefs = new SharedPreferencesObfuscationWrapper(file, encryptor("one"));
        prefs.edit().putString("access_token", "00D!session").putInt("lastAppVersion", 40700).apply();

        assertEquals("00D!session", prefs.getString("access_token", ""));
        assertEquals(40700, prefs.getInt("lastAppVersion", 0));
        // These checks read the underlying file directly, and neither the value nor the plain key
        // name may appear in it.
        assertFalse(file.getAll().toString().contains("00D!session"));
        assertFalse(file.contains("access_token"));
        prefs.edit().remove("access_token").apply();
        assertFalse(prefs.contains("access_token"));
    }

    @Test
    public void aFileDecryptedWithAnotherKeyFailsWithASecurityCause() throws IOException {
        File instance = new File(RuntimeEnvironment.getApplication().getFilesDir(), "instance.xml");
        try (OutputStream out = encryptor("one").getEncryptedFileOutputStream(instance)) {
            out.write("<data/>".getBytes(StandardCharsets.UTF_8));
        }
        // A fresh encryptor("one") still reads the file, so only the secret matters, not which
        // Encryptor instance wrote it.
        assertEquals("<data/>", new String(encryptor("one").decryptFileToByteArray(instance, false), StandardCharsets.UTF_8));
        try {
            encryptor("two").decryptFileToByteArray(instance, false);
            fail("read with the wrong key");
        } catch (IOException e) {
            // The wrong key must surface as an IOException that wraps a GeneralSecurityException,
            // not as garbled bytes or another exception type.
            assertTrue(e.getCause() instanceof GeneralSecurityException);
        }
    }
}
