/*
 * Posts the access token, name and ID number to the real-name endpoint and reports the result to a
 * Callback. A JSON success passes the whole response object on. A failure without a body sends a
 * fixed network-error message, and a failure with a JSON body forwards its error_description or
 * null.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdk.Callback;
import com.xd.sdklib.helper.XDHTTPService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

class RealNameHelper {

    public static final String TAG = RealNameHelper.class.getSimpleName();

    private final static String API_REAL_NAME = "https://api.sdk.example/v1/user/user_fcm_set";

    /**
     * The callback may be null; the request is still sent, and its outcome is then only logged.
     */
    static void fetch(String realName, String realId, final Callback callback) {
        RequestParams params = new RequestParams();
        params.put("access_token", XDPlatform.getAccessToken());
        params.put("realname", realName);
        params.put("realid", realId);
        XDHTTPService.post(API_REAL_NAME, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, XDPlatform.buildMessage(""));
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            // This overload handles failures that carry no JSON body, so the caller gets a fixed
            // retry message instead of server text.
            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                if (callback != null) {
                    callback.onFailure("网络连接失败，请重试！");
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                // Forwards the server's error_description. It is null when there is no error body
                // or the body lacks that field, so the dialog shows its default text.
                String errorMsg = errorResponse != null ? errorResponse.optString("error_description", null) : null;
                if (callback != null) {
                    callback.onFailure(errorMsg);
                }
            }
        });
    }
}
