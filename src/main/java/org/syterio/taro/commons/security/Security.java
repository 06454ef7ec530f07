package org.syterio.taro.commons.security;

import android.content.Context;

import org.syterio.taro.commons.exception.TaroIllegalStateException;

/**
 * Entry point to the encryption of stored data: the cipher factory (AES key), the encryptor of
 * files, preferences and databases, and the database passphrase, all derived from the
 * {@link KeyProvider} given to init.
 */
public final class Security {

    private static Security sInstance;

    private final KeyProvider mKeyProvider;
    private CipherFactory mCipherFactory;
    private Encryptor mEncryptor;

    private Security(KeyProvider keyProvider) {
        mKeyProvider = keyProvider;
    }

    /**
     * Each call replaces the previous instance. The context is not needed by this implementation.
     */
    public static synchronized void init(Context context, KeyProvider keyProvider) {
        sInstance = new Security(keyProvider);
    }

    /**
     * @throws TaroIllegalStateException if init was not called
     */
    public static synchronized Security getInstance() {
        if (sInstance == null) {
            throw new TaroIllegalStateException(Security.class.getSimpleName() + ".init() must be called first.");
        }
        return sInstance;
    }

    public synchronized CipherFactory getCipherFactory() {
        if (mCipherFactory == null) {
            mCipherFactory = new CipherFactory(mKeyProvider.getKey());
        }
        return mCipherFactory;
    }

    public synchronized Encryptor getEncryptor() {
        if (mEncryptor == null) {
            mEncryptor = new Encryptor(getCipherFactory(), mKeyProvider);
        }
        return mEncryptor;
    }

    /** The passphrase of the application's SQLCipher databases. */
    public String getDatabasePassword() {
        return mKeyProvider.getKey();
    }
}
