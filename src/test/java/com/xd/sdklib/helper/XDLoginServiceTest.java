/*
 * Tests guest login keyed on the device's ANDROID_ID, the phone-verification step some guest
 * accounts need, and silent login from stored WeChat or QQ credentials. The device id picks the
 * outcome: a normal id logs in, an empty one is refused, and one bound to a phone opens
 * VerificationDialog. Results are judged from the recorded result list, the latest alert, whether
 * the start screen is finishing, and whether any activity was started.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import com.xd.SdkTestBase;
import com.xd.sdk.security.VerificationDialog;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class XDLoginServiceTest extends SdkTestBase {

    /**
     * Writes ANDROID_ID in the shadow secure settings. The guest flows below behave differently
     * for each value written here.
     */
    private void setDeviceId(String id) {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void guestLogsInAndClosesTheScreen() throws Exception {
        setDeviceId("device-1");
        XDStartView screen = openTickedScreen();
        view(screen, "youke").performClick();
        await(() -> results.size() == 2);
        String token = XDPlatform.getAccessToken();
        assertFalse(token.isEmpty());
        assertEquals(Arrays.asList("init", "login:" + token), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedGuestLoginAlertsAndKeepsTheScreen() throws Exception {
        // An empty device id is refused. The same message appears as an alert and as a "fail:"
        // result, and the screen stays open.
        setDeviceId("");
        XDStartView screen = openTickedScreen();
        view(screen, "youke").performClick();
        await(() -> results.size() == 2);
        assertEquals("登录凭证无效", latestAlert());
        assertEquals("fail:登录凭证无效", results.get(1));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void phoneVerificationCompletesTheLogin() throws Exception {
        setDeviceId("device-with-phone");
        XDStartView screen = openTickedScreen();
        view(screen, "youke").performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof VerificationDialog);
        VerificationDialog dialog = (VerificationDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the phone number bound to this device id.
        assertEquals("13800000001", ((TextView) dialog.findViewById("phone_number")).getText().toString());

        TextView action = (TextView) dialog.findViewById("action");
        action.performClick();
        // Waits for the countdown label, which ends in "s", to replace the send label, so the code
        // has been requested.
        await(() -> action.getText().toString().endsWith("s"));
        // The sent code is looked up under the account id, the same value given to the second
        // dialog, not under the phone number.
        String code = server.sentCode("10001");
        // A fresh dialog for the same account and phone opens with its send button disabled, so
        // the cooldown outlives the dialog that started it.
        VerificationDialog again = new VerificationDialog(game, "10001", "13800000001");
        again.show();
        assertFalse(again.findViewById("action").isEnabled());
        again.dismiss();

        TextView codeField = (TextView) dialog.findViewById("code");
        dialog.findViewById("submit").performClick();
        assertEquals("请输入验证码", latestAlert());
        // Picks a code guaranteed to differ from the real one. A wrong code clears the field and
        // leaves the dialog open.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        dialog.findViewById("submit").performClick();
        await(() -> codeField.getText().length() == 0);
        assertTrue(dialog.isShowing());

        codeField.setText(code);
        dialog.findViewById("submit").performClick();
        await(() -> results.size() == 2);
        assertEquals("login:" + XDPlatform.getAccessToken(), results.get(1));
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCodeLoginThatFailsClosesTheDialog() throws Exception {
        setDeviceId("device-with-phone");
        // Calling checkGuester with no start screen open still reaches the verification dialog.
        XDPlatform.checkGuester();
        await(() -> ShadowDialog.getLatestDialog() instanceof VerificationDialog);
        VerificationDialog dialog = (VerificationDialog) ShadowDialog.getLatestDialog();
        // Points the API origin at a local port that refuses connections, so the code login fails.
        // The dialog still closes, and nothing beyond init is recorded.
        System.setProperty(XDHTTPService.API_ORIGIN_PROPERTY, "http://127.0.0.1:1");
        ((TextView) dialog.findViewById("code")).setText("123456");
        dialog.findViewById("submit").performClick();
        await(() -> !dialog.isShowing());
        assertEquals(Arrays.asList("init"), results);
    }

    @Test
    public void storedCredentialsLogInWithNoScreen() throws Exception {
        // A WeChat login stores a credential, so the following login() succeeds with no start
        // screen being opened.
        XDCore.getInstance().wxLogin("wx-code-1", "app");
        await(() -> results.size() == 2);
        XDPlatform.getInstance().login();
        await(() -> results.size() == 3);
        assertNull(shadowOf(game).getNextStartedActivity());

        // Replacing that credential with a stored QQ pair also logs in without opening any
        // activity.
        new XDthirdAccesstoken(game).setQQOpenIdAndAccessToken("openid-1", "qq-token", "app");
        XDPlatform.getInstance().login();
        await(() -> results.size() == 4);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(results.get(3).startsWith("login:"));
    }

    @Test
    public void aRefusedStoredCredentialIsClearedAndTheScreenOpens() throws Exception {
        XDthirdAccesstoken stored = new XDthirdAccesstoken(game);
        // A refresh token the server never issued is refused. The stored credential is then
        // cleared, the start screen is opened, and nothing beyond init is recorded.
        stored.setWXRefreshToken("never-issued", "app");
        XDPlatform.getInstance().login();
        await(() -> !stored.isTokenValidate());
        assertEquals(XDStartView.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("init"), results);
    }
}
