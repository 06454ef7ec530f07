/*
 * Holds a user name, a URL and a password. The password array is cloned both when stored and when
 * read, so edits to either array leave the stored copy unchanged.
 */
package org.aldevan.taro.bundle;

import java.io.Serializable;

public class LoginBundle implements Serializable {

    private final String mUserName;
    private final String mUrl;
    private final char[] mPassword;

    public LoginBundle(String userName, String url, char[] password) {
        mUserName = userName;
        mUrl = url;
        mPassword = password.clone();
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUrl() {
        return mUrl;
    }

    public char[] getPassword() {
        return mPassword.clone();
    }

}
