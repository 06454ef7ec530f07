/*
 * Keeps one process-wide instance that hands out the app's shared preferences, each wrapped
 * together with the encryptor of the Security given to init. init must run before getInstance, or
 * getInstance throws.
 */
package org.syterio.taro.commons.application;

import android.content.Context;
import android.content.SharedPreferences;

import org.syterio.taro.commons.exception.TaroIllegalStateException;
import org.syterio.taro.commons.security.Security;
import org.syterio.taro.commons.security.SharedPreferencesObfuscationWrapper;

/**
 * Manager that is responsible for creating SharedPreferences of different types used by the application.
 *
 */
public class SharedPrefsManager {
    private static SharedPrefsManager sInstance;

    private final Context mContext;
    private final Security mSecurity;

    /**
     * Calling init again replaces the stored instance, while earlier references keep the old
     * Context and Security.
     */
    public static void init(Context context, Security security) {
        sInstance = new SharedPrefsManager(context, security);
    }

    public static SharedPrefsManager getInstance() {
        if(sInstance == null) {
            throw new TaroIllegalStateException(SharedPrefsManager.class.getSimpleName() + ".init() must be called first.");
        }

        return sInstance;
    }

    private SharedPrefsManager(Context context, Security security) {
        mContext = context;
        mSecurity = security;
    }

    /**
     * Builds a new wrapper on every call, over the private preferences file named in
     * CommonConstants.
     */
    public SharedPreferences getTaroSharedPreferences() {
        return new SharedPreferencesObfuscationWrapper(mContext.getSharedPreferences(CommonConstants.TaroSharedPreferenceNames.PREFERENCES_NAME, Context.MODE_PRIVATE),
                mSecurity.getEncryptor());
    }
}
