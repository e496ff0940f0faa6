/*
 * Checks how XDthirdAccesstoken stores credentials. Saving a QQ pair clears the WeChat token and
 * the reverse. Empty values leave no valid token and no auth type. An expiry set before a QQ pair
 * is reset to zero, while one set after it is kept.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XDthirdAccesstokenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final XDthirdAccesstoken token = new XDthirdAccesstoken(context);
    /**
     * Reads the same preferences file the assertions show the class writing to, so raw keys can be
     * checked directly.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("XDthirdAccesstoken", 0);

    @Test
    public void eachSetterClearsTheOtherKind() {
        token.setQQOpenIdAndAccessToken("openid", "qq-token", "app");
        token.setWXRefreshToken("refresh", "app");
        assertEquals("", prefs.getString("OpenId", ""));
        assertEquals("refresh", prefs.getString("Token", ""));

        token.setQQOpenIdAndAccessToken("openid", "qq-token", "app");
        assertEquals("", prefs.getString("Token", ""));
        assertTrue(token.isTokenValidate());
    }

    @Test
    public void emptyValuesStoreNothing() {
        token.setWXRefreshToken("refresh", "app");
        // An empty refresh token wipes the earlier valid one rather than being ignored.
        token.setWXRefreshToken("", "app");
        assertFalse(token.isTokenValidate());
        token.setQQOpenIdAndAccessToken("openid", "", "app");
        assertFalse(token.isTokenValidate());
        assertEquals("", prefs.getString("auth_type", ""));
    }

    @Test
    public void theExpiryStaysOnlyWhenSetAfterThePair() {
        // Saving the pair resets the expiry to 0, so an expiry only sticks when set after the
        // pair.
        token.setExpiredTime(42);
        token.setQQOpenIdAndAccessToken("openid", "qq-token", "app");
        assertEquals(0, token.getExpiredTime());
        token.setExpiredTime(42);
        assertEquals(42, token.getExpiredTime());
    }
}
