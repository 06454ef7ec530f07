package org.syterio.taro.commons.security;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.exception.TaroUnforeseenException;

/**
 * Encrypts stored data with the AES key of the {@link CipherFactory}, in AES/GCM. An encrypted
 * file, and the Base64 text of an encrypted string, is the 12-byte IV followed by the cipher text
 * and its tag, so data read with another key fails its tag check.
 */
public class Encryptor {

    private static final String TAG = Encryptor.class.getSimpleName();
    /** Name under which the KeyProvider gives the secret that encryptKey encrypts with. */
    private static final String KEY_EXPORT_SECRET_NAME = "support";
    private static final String ENCRYPTED_DATABASE_SUFFIX = "_encrypted";

    private final CipherFactory mCipherFactory;
    private final KeyProvider mKeyProvider;
    private final SecureRandom mRandom = new SecureRandom();

    Encryptor(CipherFactory cipherFactory, KeyProvider keyProvider) {
        mCipherFactory = cipherFactory;
        mKeyProvider = keyProvider;
    }

    /**
     * Creates or overwrites the file; what is written to the stream is stored encrypted once the
     * stream is closed.
     */
    public OutputStream getEncryptedFileOutputStream(File file) throws IOException {
        byte[] iv = newIv();
        Cipher cipher;
        try {
            cipher = mCipherFactory.getCipher(Cipher.ENCRYPT_MODE, iv);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt " + file.getPath(), e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(iv);
        } catch (IOException e) {
            out.close();
            throw e;
        }
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Reads and decrypts a file written by this class.
     *
     * @param deleteFile whether to delete the file once it is decrypted
     * @throws IOException if the file cannot be read or deleted; if it cannot be decrypted (wrong
     *         key, not encrypted, damaged) the cause is a {@link GeneralSecurityException}
     */
    public byte[] decryptFileToByteArray(File file, boolean deleteFile) throws IOException {
        byte[] plain = decrypt(Files.readAllBytes(file.toPath()));
        if (deleteFile && !file.delete()) {
            throw new IOException("Cannot delete " + file.getPath());
        }
        return plain;
    }

    /**
     * Writes the content of source, encrypted, to target.
     *
     * @param deleteSource whether to delete source once target is written
     */
    public void encryptFile(File target, File source, boolean deleteSource) throws IOException {
        try (OutputStream out = getEncryptedFileOutputStream(target)) {
            Files.copy(source.toPath(), out);
        }
        if (deleteSource && !source.delete()) {
            throw new IOException("Cannot delete " + source.getPath());
        }
    }

    /**
     * Turns the plain SQLite database at dbPath into a SQLCipher database keyed with the
     * database passphrase (see {@link Security#getDatabasePassword()}), keeping its version.
     *
     * @return false, leaving the database as it was, if it could not be converted
     */
    public boolean encryptDatabase(String dbPath) {
        File plainFile = new File(dbPath);
        File encryptedFile = new File(dbPath + ENCRYPTED_DATABASE_SUFFIX);
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, "", null);
            db.execSQL("ATTACH DATABASE ? AS encrypted KEY ?", new Object[]{encryptedFile.getPath(), mKeyProvider.getKey()});
            Cursor cursor = db.rawQuery("SELECT sqlcipher_export('encrypted')", null);
            cursor.moveToFirst();
            cursor.close();
            db.execSQL("PRAGMA encrypted.user_version = " + db.getVersion());
            db.execSQL("DETACH DATABASE encrypted");
            db.close();
            db = null;
            return plainFile.delete() && encryptedFile.renameTo(plainFile);
        } catch (SQLException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
            encryptedFile.delete();
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The key, encrypted with a key made from the KeyProvider's "support" secret, as Base64 text;
     * lets support read the encrypted files sent to it.
     */
    public String encryptKey(SecretKey key) {
        byte[] iv = newIv();
        try {
            Cipher cipher = CipherFactory.newCipher(Cipher.ENCRYPT_MODE,
                    CipherFactory.deriveKey(mKeyProvider.getKey(KEY_EXPORT_SECRET_NAME)), iv);
            return Base64.encodeToString(concat(iv, cipher.doFinal(key.getEncoded())), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new TaroUnforeseenException("Cannot encrypt the key", e);
        }
    }

    /** Encrypts text with a random IV, as Base64 text. */
    String encrypt(String plain) {
        return encrypt(plain, newIv());
    }

    /** Encrypts text with an IV made from the text itself: the same text gives the same result. */
    String encryptDeterministically(String plain) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mCipherFactory.getSecretKey().getEncoded(), "HmacSHA256"));
            byte[] iv = Arrays.copyOf(mac.doFinal(plain.getBytes(StandardCharsets.UTF_8)), CipherFactory.IV_LENGTH);
            return encrypt(plain, iv);
        } catch (GeneralSecurityException e) {
            throw new TaroUnforeseenException("Cannot encrypt", e);
        }
    }

    /** Decrypts Base64 text made by encrypt or encryptDeterministically. */
    String decrypt(String encrypted) {
        try {
            return new String(decrypt(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new TaroUnforeseenException("Cannot decrypt a stored value", e);
        }
    }

    private String encrypt(String plain, byte[] iv) {
        try {
            Cipher cipher = mCipherFactory.getCipher(Cipher.ENCRYPT_MODE, iv);
            return Base64.encodeToString(concat(iv, cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new TaroUnforeseenException("Cannot encrypt", e);
        }
    }

    private byte[] decrypt(byte[] data) throws IOException {
        try {
            if (data.length < CipherFactory.IV_LENGTH) {
                throw new BadPaddingException("Too short to be encrypted data");
            }
            Cipher cipher = mCipherFactory.getCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, CipherFactory.IV_LENGTH));
            return cipher.doFinal(data, CipherFactory.IV_LENGTH, data.length - CipherFactory.IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt", e);
        }
    }

    private byte[] newIv() {
        byte[] iv = new byte[CipherFactory.IV_LENGTH];
        mRandom.nextBytes(iv);
        return iv;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
