/*
 * Handles every login route (guest, WeChat code, WeChat refresh token, QQ token and phone code) by
 * building a param map and posting it to the authorizations endpoint through authorize. The reply
 * decides the outcome: an access token finishes the login, needTwoauth keeps the params and opens
 * VerificationDialog, and anything else is a refusal. A phone code login resends the kept params
 * with a handler that receives its replies. Other routes report through onLoginSuccess,
 * onLoginFailure or onRefused. twoauthParams is static, so only the most recent two-step request
 * can be completed.
 */
package com.xd.sdklib.helper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationDialog;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in at the account service, and completes every login route in one place.
 */
public class XDLoginService {

    private static final String API_AUTHORIZATIONS = "https://api.sdk.example/v1/authorizations";
    private static final String NETWORK_ERROR = "网络连接失败，请重试！";

    /**
     * The params of the login that the service asked for a phone code; a code login sends them
     * again.
     */
    private static Map<String, String> twoauthParams = new HashMap<String, String>();

    /**
     * The device_id key is what later marks this login as guest mode.
     */
    public void checkGuester(String deviceId) {
        authorize(params("guest", "device_id", deviceId), null);
    }

    public void wxLogin(String code, String authType) {
        authorize(params("wx", "code", code, "auth_type", authType), null);
    }

    public void checkWXRefreshToken(String refreshToken, String authType) {
        authorize(params("wx_refresh", "refresh_token", refreshToken, "auth_type", authType), null);
    }

    public void checkQQOpenIdAndAccessToken(String openid, String accessToken, String authType) {
        authorize(params("qq", "openid", openid, "access_token", accessToken, "auth_type", authType), null);
    }

    /**
     * Sends the asking login again with the phone code. Its errors go to the handler alone.
     */
    public static void loginWithCode(String code, JsonHttpResponseHandler handler) {
        // The stored map is copied so it stays unchanged. The copy's type is overwritten with
        // code, so the original route's type is not sent.
        Map<String, String> params = new HashMap<String, String>(twoauthParams);
        params.put("type", "code");
        params.put("code", code);
        authorize(params, handler);
    }

    /**
     * Stores the token, closes the login screen and reports the login to the game.
     */
    public static void onLoginSuccess(String token, boolean guest) {
        // The token is stored before the game hears of the login, so getAccessToken already
        // returns it inside the callback.
        new XDStoreToken(XDCore.getInstance().getActivity()).setToken(token);
        XDPlatform.dismissProgressBar();
        // This closes every open login screen; the game activity stays.
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        XDCore.getInstance().getRetInfo().onResult(
                guest ? Constants.XD_ACTION_RET_LOGIN_GUESTMODE : Constants.XD_ACTION_RET_LOGIN_SUCCESS, token);
    }

    public static void onLoginFailure(String message) {
        XDPlatform.dismissProgressBar();
        // The alert is shown on the newest activity that is still running, which is the login
        // screen if one is open.
        XDView.alert(ActivityManager.getInstance().currentActivity(), message);
        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, message);
    }

    private static Map<String, String> params(String type, String... pairs) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        // Pairs are read as key then value. An odd trailing key has no value and is skipped, so
        // (k1, v1, k2) puts only k1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static void authorize(final Map<String, String> params, final JsonHttpResponseHandler codeHandler) {
        // This mutates the caller's map, so twoauthParams later also carries client_id.
        params.put("client_id", XDCore.getAppId());
        XDHTTPService.post(API_AUTHORIZATIONS, new RequestParams(params), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                // The checks run in this order: a token wins over needTwoauth, and a reply with
                // neither is a refusal.
                if (obj.has("access_token")) {
                    if (obj.has("refresh_token")) {
                        // Any refresh_token in the reply is stored as the WeChat refresh token
                        // under the request's auth_type, whichever route asked.
                        new XDthirdAccesstoken(XDCore.getInstance().getActivity())
                                .setWXRefreshToken(obj.optString("refresh_token"), params.get("auth_type"));
                    }
                    onLoginSuccess(obj.optString("access_token"), params.containsKey("device_id"));
                } else if (obj.optBoolean("needTwoauth")) {
                    // The params are kept for loginWithCode, and a later needTwoauth reply
                    // replaces them.
                    twoauthParams = params;
                    new VerificationDialog(ActivityManager.getInstance().currentActivity(),
                            obj.optString("user_id"), obj.optString("mobile")).show();
                } else if (codeHandler == null) {
                    onRefused(params, obj.optString("error_description", obj.optString("error")));
                }
                // The handler gets every success reply, including one that already completed the
                // login above.
                if (codeHandler != null) {
                    codeHandler.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject obj) {
                // The message comes from the error reply's error_description, or from error when
                // that is absent.
                if (codeHandler == null) {
                    onRefused(params, obj.optString("error_description", obj.optString("error")));
                } else {
                    codeHandler.onFailure(e, obj);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (codeHandler == null) {
                    // When no reply arrives at all, the fixed NETWORK_ERROR message is used.
                    onRefused(params, NETWORK_ERROR);
                } else {
                    codeHandler.onFailure(e);
                }
            }

            @Override
            public void onFinish() {
                // Only the code handler is told that the request ended.
                if (codeHandler != null) {
                    codeHandler.onFinish();
                }
            }
        });
    }

    /**
     * A refused WeChat or QQ credential is cleared; at auto-login, with no login screen open, the
     * screen opens instead of a failure.
     */
    private static void onRefused(Map<String, String> params, String message) {
        // A refresh_token or openid key marks the WeChat refresh and QQ routes. A guest or WeChat
        // code refusal goes straight to onLoginFailure.
        if (params.containsKey("refresh_token") || params.containsKey("openid")) {
            new XDthirdAccesstoken(XDCore.getInstance().getActivity()).cleanToken();
            // When the login screen is not the current activity, this was an auto-login. login()
            // then runs again with the credential cleared, instead of a failure being reported.
            if (!(ActivityManager.getInstance().currentActivity() instanceof XDStartView)) {
                XDPlatform.dismissProgressBar();
                XDPlatform.getInstance().login();
                return;
            }
        }
        onLoginFailure(message);
    }
}
