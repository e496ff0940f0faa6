/*
 * Shows a verification-code page for a known user and phone number, and logs in with the code the
 * user types. onCreate fills in the phone number and hands the action button to a
 * VerificationHelper, which requests codes for the uid and runs the resend countdown; onStop
 * releases that helper's timer. onSubmit passes the code to XDLoginService.loginWithCode, and the
 * response handler decides in onFinish whether to clear the field for another try or close the
 * dialog.
 */
package com.xd.sdk.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDView;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * 验证码界面，用于显示验证码页面，并提供正常的验证码验证功能。
 */
public class VerificationDialog extends XDDialog {

    /**
     * The uid is only used to build the helper, which sends it when requesting a login code.
     */
    private String uid;
    private String phoneNumber;
    private VerificationHelper helper;

    public VerificationDialog(Context context, String uid, String phoneNumber) {
        super(context);
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_verification_content"));
        findViewById("back").setVisibility(View.INVISIBLE);

        final TextView phone = (TextView) findViewById("phone_number");
        TextView code = (TextView) findViewById("code");
        Button action = (Button) findViewById("action");
        Button submit = (Button) findViewById("submit");

        phone.setText(phoneNumber);
        // The helper installs its own click listener on the action button. It is kept so that its
        // countdown is released when the dialog is dismissed.
        helper = new VerificationHelper(action, uid);
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit();
                return true;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

    }

    /**
     * Cancels any running countdown so its ticks stop updating the button after the dialog stops;
     * helper is assigned in onCreate, so this relies on onCreate having run first.
     */
    @Override
    protected void onStop() {
        super.onStop();
        helper.release();
    }

    private void onSubmit() {
        final EditText code = (EditText) findViewById("code");
        CharSequence codeText = code.getText();
        // An empty code is rejected here and no request is sent.
        if (TextUtils.isEmpty(codeText)) {
            XDView.alert(getContext(), "请输入验证码");
            return;
        }
        XDLoginService.loginWithCode(codeText.toString(), new JsonHttpResponseHandler() {
            // keep decides in onFinish whether the dialog stays open. It starts false, so a
            // failure that never reaches onSuccess, or a success without an error key, closes the
            // dialog.
            private boolean keep;

            @Override
            public void onSuccess(JSONObject obj) {
                if (obj.has("error")) {
                    // A response asking for two-factor or captcha steps returns before keep is
                    // set, so keep stays false and the dialog is dismissed.
                    if (obj.optBoolean("needTwoauth") || obj.optBoolean("needCaptcha")) {
                        return;
                    }
                    String errorDescription = obj.optString("error");
                    // The dialog stays open only when the error text contains the same word used
                    // in the empty-code prompt; the field is then cleared for a retry, and any
                    // other error closes the dialog.
                    keep = errorDescription != null && errorDescription.contains("验证码");
                }
            }

            @Override
            public void onFinish() {
                if (keep) {
                    // The field is looked up again at finish time, and the null check covers a
                    // failed lookup.
                    TextView codeText = (TextView) findViewById("code");
                    if (codeText != null) {
                        codeText.setText(null);
                    }
                } else {
                    VerificationDialog.this.dismiss();
                }
            }
        });
    }
}
