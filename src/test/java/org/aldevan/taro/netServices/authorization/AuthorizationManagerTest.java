/*
 * Robolectric tests feed redirect URLs to AuthorizationManager.loginWithOAuth and check both the
 * returned OAuth2LoginResult and the session values read back through the Taro application. Each
 * test first marks external storage as mounted and fetches the application instance.
 */
package org.aldevan.taro.netServices.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.aldevan.taro.application.Taro;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** How the sign-in page's redirects are read: which ones are a login attempt, and what a success stores. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AuthorizationManagerTest {
    private static final String COMMUNITY = "https://127.0.0.1:8443";
    private Taro mTaro;

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mTaro = (Taro) RuntimeEnvironment.getApplication();
    }

    @Test
    public void anOrdinaryPageIsNoLoginAttempt() {
        // A URL on the community host without the app's own redirect scheme is not treated as a
        // login attempt.
        assertFalse(new AuthorizationManager().loginWithOAuth(COMMUNITY + "/secur/frontdoor.jsp", COMMUNITY)
                .isLoginAttemptTaken());
    }

    @Test
    public void anErrorRedirectFailsTheLoginAndStoresNothing() {
        OAuth2LoginResult result = new AuthorizationManager().loginWithOAuth(
                "taroworks://authentication/success?error=access_denied&error_description=Bad%20password", COMMUNITY);
        assertTrue(result.isLoginAttemptTaken());
        assertFalse(result.isLoginSuccessful());
        assertTrue(result.hasLoginError());
        assertEquals("", mTaro.getSessionToken());
    }

    @Test
    public void aTokenRedirectStoresTheSessionForTheCommunity() {
        // The tokens arrive in the fragment after the hash, and the access token is
        // percent-encoded, so %21 is expected back as the exclamation mark.
        OAuth2LoginResult result = new AuthorizationManager().loginWithOAuth("taroworks://authentication/success"
                + "#access_token=00D%21AQ&refresh_token=5Aep&id=" + COMMUNITY + "/id/00Dx/005y", COMMUNITY);
        assertTrue(result.isLoginSuccessful());
        assertEquals("00D!AQ", mTaro.getSessionToken());
        assertEquals("5Aep", mTaro.getRefreshToken());
        // The user id is the last path segment of the id URL, so /id/00Dx/005y gives 005y.
        assertEquals("005y", mTaro.getUserId_2());
        assertEquals(COMMUNITY, mTaro.getCommunityURL());
        assertTrue(new AuthorizationManager().isUserLoggedIn());
    }

    @Test
    public void aPasswordLoginKeepsTheDataOfTheSameUserOnTheSameServer() {
        mTaro.setPreferenceString("username", "amina");
        mTaro.setCommunityUrl(COMMUNITY);
        // Only a different username on the same stored community asks for the data to be cleared.
        assertFalse(new AuthorizationManager().isDataShouldBeCleared("amina", COMMUNITY));
        assertTrue(new AuthorizationManager().isDataShouldBeCleared("bello", COMMUNITY));
    }
}
