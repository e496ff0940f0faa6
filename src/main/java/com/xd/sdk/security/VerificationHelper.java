/*
 * Drives a send-code button: a click requests an SMS code, and a successful response disables the
 * button and counts down sixty seconds before a resend is allowed. With only a uid it asks for a
 * login code for that user; with country-code and phone fields it asks for a registration code for
 * the entered number. The time of the last successful send is kept in a static field, so a helper
 * built within the window resumes the remaining countdown. setMaxRetryCount adds a prompt after a
 * number of sends that offers to resend, skip by running a given Runnable, or go back; release
 * cancels the timer.
 */
package com.xd.sdk.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class VerificationHelper {

    public static final String TAG = VerificationHelper.class.getSimpleName();

    private static final long TIMER_MILLIS = 60 * 1000;

    /**
     * Holds the elapsedRealtime of the last successful send and is shared by all instances, so the
     * countdown carries over when a new helper is built.
     */
    private static long lastUptimeMillis;

    private String uid;
    private TextView countryCode;
    private TextView phoneNumber;
    private TextView action;
    private CountDownTimer timer;
    /**
     * retryCount counts successful responses, not clicks; a maxRetryCount of zero, the default,
     * turns the retry prompt off.
     */
    private int retryCount;
    private int maxRetryCount;
    private Runnable onMaxRetry;

    /**
     * This constructor leaves both phone fields null, which selects login mode in onAction and
     * doAction.
     */
    public VerificationHelper(TextView action, String uid) {
        this(action, null, null);
        this.uid = uid;
    }

    public VerificationHelper(TextView action, TextView countryCode, TextView phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.action = action;

        this.action.setText("发送验证码");
        this.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
        // Example: a send 20 s ago gives a delta of 20000, so the button starts blank and disabled
        // with a 40000 ms countdown.
        long delta = SystemClock.elapsedRealtime() - lastUptimeMillis;
        if (delta < TIMER_MILLIS) {
            this.action.setText(null);
            this.action.setEnabled(false);
            doTimer(TIMER_MILLIS - delta);
        }
    }

    public void setMaxRetryCount(int count, Runnable onMaxRetry) {
        this.maxRetryCount = count;
        this.onMaxRetry = onMaxRetry;
    }

    public void release() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void onAction() {
        // Clicks are ignored while the button is disabled, that is during a request or a
        // countdown.
        if (!this.action.isEnabled()) return;
        if (this.phoneNumber != null && TextUtils.isEmpty(this.phoneNumber.getText())) {
            this.phoneNumber.requestFocus();
            XDView.alert(this.action.getContext(), "请输入手机号码");
            return;
        }
        // Example: with a maximum of 3, the fourth click after three successful sends shows the
        // prompt instead of sending; choosing to continue does not reset the count, so each later
        // click asks again.
        if (this.maxRetryCount > 0 && this.retryCount >= this.maxRetryCount) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button falls through to default and does nothing beyond closing
                    // the prompt.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            doAction();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            if (onMaxRetry != null) {
                                onMaxRetry.run();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            new AlertDialog.Builder(action.getContext())
                    .setTitle("没有收到验证码？")
                    .setMessage("你可以选择重新发送验证码，或者选择跳过手机验证，但是跳过手机验证，你的账号将有巨大的被盗风险，建议你再次尝试，或者使用第三方账号登录。")
                    .setPositiveButton("继续发送", listener)
                    .setNeutralButton("跳过", listener)
                    .setNegativeButton("返回", listener)
                    .show();
        } else {
            doAction();
        }
    }

    private void doTimer(long millisInFuture) {
        // Example: for 60000 ms the timer runs 60100 ms, so the first tick receives about 60100
        // and shows 60s after rounding.
        this.timer = new CountDownTimer(millisInFuture + 100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                action.setText(Math.round(millisUntilFinished / 1000f) + "s");
            }

            @Override
            public void onFinish() {
                action.setText("重新发送");
                action.setEnabled(true);
                // Clearing the field lets release skip a countdown that has already finished.
                timer = null;
            }
        };
        this.timer.start();
    }

    private void doAction() {
        action.setEnabled(false);
        action.setText("正在获取...");

        String url = "https://api.sdk.example/v1/authorizations/get_mobile_verify_code";
        RequestParams params = new RequestParams();
        // Without a phone field the request is a login request by user id. Otherwise it registers
        // the typed number, using the country-code hint when that field is empty.
        if (this.phoneNumber == null) {
            params.put("type", "login");
            params.put("user_id", this.uid);
        } else {
            String countryCodeText = this.countryCode.getText().toString();
            if (TextUtils.isEmpty(countryCodeText)) {
                countryCodeText = this.countryCode.getHint().toString();
            }
            String phoneNumberText = this.phoneNumber.getText().toString();
            params.put("type", "register");
            params.put("area_code", countryCodeText);
            params.put("mobile", phoneNumberText);
        }
        params.put("client_id", XDPlatform.getAppid());

        XDHTTPService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                // The count, the shared timestamp and the countdown update on any JSON success,
                // even when status is false; only the toast depends on status.
                retryCount++;
                Log.d("get_mobile_verify_code", "onResponse: " + obj);
                if (obj.optBoolean("status")) {
                    Toast.makeText(action.getContext(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                }
                lastUptimeMillis = SystemClock.elapsedRealtime();
                doTimer(TIMER_MILLIS);
            }

            @Override
            public void onFailure(Throwable e, JSONObject obj) {
                Log.d("get_mobile_verify_code", "onError: " + obj);
                action.setText("重新发送");
                action.setEnabled(true);
                if (obj != null && obj.has("error_description")) {
                    XDView.alert(action.getContext(), obj.optString("error_description"));
                }
            }
        });
    }
}
