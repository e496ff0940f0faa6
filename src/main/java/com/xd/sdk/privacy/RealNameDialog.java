/*
 * Collects a person's name and ID number in a dialog and submits them through
 * RealNameHelper.fetch, closing the dialog once the request succeeds. Both the submit button and
 * the editor action on the ID field call onSubmit, which rereads the two fields, checks that each
 * is non-empty, shows a progress bar and waits for the callback. On failure the progress bar is
 * dismissed and an alert shows the message passed back, or a default text when the first argument
 * is not a String.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.XDPlatform;

public class RealNameDialog extends XDDialog {

    private static final String TAG = RealNameDialog.class.getSimpleName();

    public RealNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));
        // INVISIBLE, unlike GONE, keeps the back control's space in the layout while hiding it.
        findViewById("back").setVisibility(View.INVISIBLE);

        TextView name = (TextView) findViewById("name");
        TextView idNumber = (TextView) findViewById("id_number");
        Button submit = (Button) findViewById("submit");
        // Any editor action on the ID field submits, whatever the actionId; returning true
        // consumes the event so the keyboard's default handling does not run.
        idNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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

    private void onSubmit() {
        TextView name = (TextView) findViewById("name");
        TextView idNumber = (TextView) findViewById("id_number");
        String nameText = name.getText().toString();
        String idText = idNumber.getText().toString();
        // The name is checked before the ID, so with both empty only the name alert appears; each
        // alert appends that field's hint to a fixed prompt.
        if (TextUtils.isEmpty(nameText)) {
            XDView.alert(getContext(), "请输入" + name.getHint());
        } else if (TextUtils.isEmpty(idText)) {
            XDView.alert(getContext(), "请输入" + idNumber.getHint());
        } else {
            XDPlatform.showProgressBar(getContext());
            // Success only hides the progress bar and closes the dialog; the response data is not
            // read here.
            RealNameHelper.fetch(nameText, idText, new Callback() {
                @Override
                public void onSuccess(Object... data) {
                    Log.i(TAG, XDPlatform.buildMessage(""));
                    XDPlatform.dismissProgressBar();
                    RealNameDialog.this.dismiss();
                }

                @Override
                public void onFailure(Object... data) {
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    String message = "认证失败";
                    // The text from RealNameHelper replaces the default only when the first
                    // argument is a String; a null first argument, sent when the error body has no
                    // description, keeps the default.
                    if (data != null && data.length > 0 && data[0] instanceof String) {
                        message = (String) data[0];
                    }
                    XDView.alert(getContext(), message);
                }
            });
        }
    }
}
