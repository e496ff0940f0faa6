/*
 * Provides helpers for QQ login: a check for the installed QQ app, a factory for the Tencent API
 * object, and the listener that takes QQ's answer. On success the listener saves the openid,
 * access token and expiry through XDthirdAccesstoken, then sends them to XDLoginService, which
 * completes the login. On error or cancel it only closes the progress bar.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class QQAPIHelper {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String AUTH_TYPE = "app";

    /**
     * True when the QQ app is installed.
     */
    public static boolean isQQClientAvailable(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false case.
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Tencent getQqApi() {
        // A new object is built on each call, from the QQ app id set through XDCore.setQqAppId and
        // the game activity.
        return Tencent.createInstance(XDCore.getQqAppId(), XDCore.getInstance().getActivity());
    }

    /**
     * Stores the pair that QQ hands back, then its expiry, then logs in with it.
     */
    public static IUiListener getLoginListener() {
        return new IUiListener() {
            @Override
            public void onComplete(Object response) {
                JSONObject json = (JSONObject) response;
                String openid = json.optString("openid");
                String accessToken = json.optString("access_token");
                XDthirdAccesstoken thirdAccesstoken = new XDthirdAccesstoken(XDCore.getInstance().getActivity());
                thirdAccesstoken.setQQOpenIdAndAccessToken(openid, accessToken, AUTH_TYPE);
                // expires_in is in seconds, so 3600 gives now plus 3,600,000 ms. A missing field
                // gives 0, which makes the expiry the current time.
                thirdAccesstoken.setExpiredTime(System.currentTimeMillis() + json.optLong("expires_in") * 1000);
                new XDLoginService().checkQQOpenIdAndAccessToken(openid, accessToken, AUTH_TYPE);
            }

            @Override
            public void onError(UiError uiError) {
                // No result reaches the game's callback here; only the progress bar closes.
                XDPlatform.dismissProgressBar();
            }

            @Override
            public void onCancel() {
                XDPlatform.dismissProgressBar();
            }
        };
    }
}
