/*
 * Checks the real-name dialog: blank fields are alerted name first, then ID. An ID that fails the
 * format check alerts and leaves the dialog open. An unreachable API origin alerts a connection
 * failure without closing it.
 */
package com.xd.sdk.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.xd.SdkTestBase;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.xdsdk.XDCore;

import org.junit.Before;
import org.junit.Test;

public class RealNameDialogTest extends SdkTestBase {

    private RealNameDialog dialog;

    @Before
    public void showDialog() {
        dialog = new RealNameDialog(game);
        dialog.show();
    }

    /**
     * Fills both fields by their view ids and clicks submit, so every case goes through the
     * dialog's own validation path.
     */
    private void submit(String name, String id) {
        ((TextView) dialog.findViewById("name")).setText(name);
        ((TextView) dialog.findViewById("id_number")).setText(id);
        dialog.findViewById("submit").performClick();
    }

    @Test
    public void aLoggedInPlayerRegistersTheirRealName() throws Exception {
        XDCore.getInstance().wxLogin("wx-code-3", "app");
        // Two results means init plus the WeChat login, so the player is logged in before the
        // first submit.
        await(() -> results.size() == 2);
        submit("张三", "110105194912310021");
        await(() -> "身份证号码格式不正确".equals(latestAlert()));
        assertTrue(dialog.isShowing());

        // This ID differs from the rejected one only in its last character. It passes the format
        // check, and the dialog closes once the submission is accepted.
        submit("张三", "11010519491231002X");
        await(() -> !dialog.isShowing());
    }

    @Test
    public void emptyFieldsAreAlertedNameFirst() {
        submit("", "");
        assertEquals("请输入真实姓名", latestAlert());
        submit("张三", "");
        assertEquals("请输入身份证号码", latestAlert());
    }

    @Test
    public void noConnectionIsAlerted() throws Exception {
        System.setProperty(XDHTTPService.API_ORIGIN_PROPERTY, "http://127.0.0.1:1");
        submit("张三", "11010519491231002X");
        await(() -> "网络连接失败，请重试！".equals(latestAlert()));
        assertTrue(dialog.isShowing());
    }
}
