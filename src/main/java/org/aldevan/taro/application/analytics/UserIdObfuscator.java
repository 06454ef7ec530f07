package org.aldevan.taro.application.analytics;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserIdObfuscator {

    /**
     * Method based on SHA-256 algorithm allowing obfuscate/anonymize passed string.
     *
     * @param userId string with user ID
     * @return obfuscated string based on SHA-256 algorithm
     * @throws NoSuchAlgorithmException if SHA-256 is not available
     */
    public String getHashedUserId(String userId) throws NoSuchAlgorithmException {
        MessageDigest messageDigest;

        messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(userId.getBytes());
        return Base64.encodeToString(messageDigest.digest(), Base64.NO_PADDING);
    }
}
