/*
 * Drives VerificationHelper through a hand-built form with a country-code field, a phone field and
 * one button. The tests cover the initial label and the empty-phone alert with focus moved to the
 * phone field. They cover the 60-second countdown that disables the button and its later
 * relabelling. They cover the retry-limit dialog and its three choices, and the re-enabled button
 * and alert after a refused send. The country-code field holds only a hint, and the first test
 * shows the code still goes out for that number.
 */
package com.xd.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.xd.SdkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class VerificationHelperTest extends SdkTestBase {

    private Button action;
    private EditText countryCode;
    private EditText phone;

    /**
     * Builds only the three views the helper is handed and makes them the activity's content. The
     * hint, not text, is what supplies the area code.
     */
    @Before
    public void registrationForm() {
        action = new Button(game);
        countryCode = new EditText(game);
        countryCode.setHint("+86");
        phone = new EditText(game);
        LinearLayout form = new LinearLayout(game);
        form.addView(countryCode);
        form.addView(phone);
        form.addView(action);
        game.setContentView(form);
    }

    /**
     * Clicks send and waits for the first countdown label, then checks the button is disabled. It
     * then advances the main looper 61 seconds, one past the 60-second countdown, so the button is
     * enabled again before the caller continues.
     */
    private void sendCode() throws InterruptedException {
        action.performClick();
        await(() -> "60s".equals(action.getText().toString()));
        assertFalse(action.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void sendsARegistrationCodeWithTheHintAsAreaCode() throws Exception {
        new VerificationHelper(action, countryCode, phone);
        assertEquals("发送验证码", action.getText().toString());
        action.performClick();
        assertEquals("请输入手机号码", latestAlert());
        assertTrue(phone.isFocused());

        phone.setText("13900000001");
        sendCode();
        assertTrue(server.sentCode("13900000001") != null);
        assertEquals("重新发送", action.getText().toString());
        assertTrue(action.isEnabled());
    }

    @Test
    public void pastTheRetryLimitThePlayerSendsAgainOrSkips() throws Exception {
        boolean[] skipped = {false};
        // With a limit of one, the send inside sendCode uses up the allowance, so the next press
        // opens the no-code dialog instead of sending.
        new VerificationHelper(action, countryCode, phone).setMaxRetryCount(1, () -> skipped[0] = true);
        phone.setText("13900000002");
        sendCode();

        action.performClick();
        assertEquals("没有收到验证码？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Negative only dismisses and re-enables the button. Neutral runs the skip callback.
        // Positive sends again, which the restarted countdown confirms.
        pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(action.isEnabled());
        assertFalse(skipped[0]);

        action.performClick();
        pressAlertButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(skipped[0]);

        action.performClick();
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> "60s".equals(action.getText().toString()));
    }

    @Test
    public void aRefusedSendReenablesTheButtonAndAlerts() throws Exception {
        new VerificationHelper(action, countryCode, phone);
        // The refusal arrives asynchronously, so the test waits for the button to come back before
        // reading its label and the alert.
        phone.setText("12345");
        action.performClick();
        await(action::isEnabled);
        assertEquals("重新发送", action.getText().toString());
        assertEquals("手机号码格式不正确", latestAlert());
    }
}
