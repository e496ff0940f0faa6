/*
 * Stand-in for QQ's SDK, which no registry here serves: only what QQAPIHelper calls.
 * login() starts the QQ app's screen for a result; that result's extras become the JSON that
 * onComplete gets, and a cancelled result calls onCancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final int REQUEST_LOGIN = 11101;

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    /**
     * Hands a login result to the listener; false for any other request.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            listener.onCancel();
            return true;
        }
        JSONObject response = new JSONObject();
        Bundle extras = data.getExtras();
        try {
            for (String key : extras.keySet()) {
                response.put(key, extras.get(key));
            }
        } catch (JSONException e) {
            // A JSONException, such as one from a NaN or infinite number among the extras, reaches
            // onError here as a UiError carrying no code or message, whereas QQ's SDK fills in a
            // code, message and detail.
            listener.onError(new UiError());
            return true;
        }
        listener.onComplete(response);
        return true;
    }
}
