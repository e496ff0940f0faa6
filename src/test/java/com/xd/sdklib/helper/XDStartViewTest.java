/*
 * Checks the start screen. This covers the privacy gate on guest login and which buttons show for
 * each setting. It covers when the screen closes at once and opens a page, emulator mode, and the
 * token taken from a page redirect. It also covers cancelling by close and back, the hint-button
 * tap counter, the privacy link, the guard against a quick second tap, and progress-bar dismissal
 * after returning from another app. Opened pages are read through shownPage and redirects are
 * driven with pageMovesTo. The results list records init, login and cancel events in order.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xd.SdkTestBase;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

public class XDStartViewTest extends SdkTestBase {

    /**
     * The account and WeChat pages carry the test app's client id, while the QQ page carries none.
     * These exact strings are what each login route must open.
     */
    private static final String ACCOUNT_PAGE = "https://www.vendor.example/oauth/sdk_login?client_id=test-app";
    private static final String WECHAT_PAGE = "https://www.vendor.example/oauth/sdk_weixin_login?client_id=test-app";
    private static final String QQ_PAGE = "https://www.vendor.example/oauth/sdk_qq_login";

    @Test
    public void guestWithPrivacyUntickedAlertsAndDoesNotLogIn() throws Exception {
        XDStartView screen = openScreen();
        view(screen, "youke").performClick();
        assertEquals("进入游戏前，请先阅读并同意《星河用户隐私权声明》。", latestAlert());
        // A real sleep followed by a looper flush gives any stray asynchronous login time to
        // record, so the results check would catch one.
        view(screen, "hint_button").performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init"), results);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void settingsHideTheirButtons() {
        XDCore.setWXAppId("wx-app");
        XDStartView screen = openScreen();
        assertEquals(View.VISIBLE, view(screen, "weixin").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "qq").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "youke").getVisibility());

        // An empty WeChat app id hides the WeChat button, and setHideGuester hides the guest
        // button. QQ stays visible.
        XDCore.setWXAppId("");
        XDPlatform.getInstance().setHideGuester(true);
        screen = openScreen();
        assertEquals(View.GONE, view(screen, "weixin").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "qq").getVisibility());
        assertEquals(View.GONE, view(screen, "youke").getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withNeitherWeChatNorQQTheAccountPageOpensAtOnce() {
        // With QQ hidden and no WeChat app id set, no login button is left. The screen finishes at
        // once and the account page opens on the launching activity.
        XDPlatform.getInstance().setHideQQ(true);
        XDStartView screen = openScreen();
        assertTrue(screen.isFinishing());
        assertEquals(ACCOUNT_PAGE, shownPage(game));

        // Hiding WeChat has the same effect even with an app id set. Unhiding it leaves one
        // button, so the screen stays open.
        XDCore.setWXAppId("wx-app");
        XDPlatform.getInstance().setHideWX(true);
        assertTrue(openScreen().isFinishing());

        XDPlatform.getInstance().setHideWX(false);
        assertFalse(openScreen().isFinishing());
    }

    @Test
    public void emulatorModeOpensEachPageAfterClosing() {
        // In emulator mode the guest button is absent. Each login button finishes the screen and
        // opens its page on the launching activity.
        XDCore.setEmulatorPay(true);
        String[][] routes = {{"weixin", WECHAT_PAGE}, {"qq", QQ_PAGE}, {"xd", ACCOUNT_PAGE}};
        for (String[] route : routes) {
            XDStartView screen = openScreen();
            assertNull(view(screen, "youke"));
            view(screen, route[0]).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(route[1], shownPage(game));
        }
    }

    @Test
    public void xdButtonLogsInWithTheAccountPagesToken() {
        XDStartView screen = openTickedScreen();
        view(screen, "xd").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ACCOUNT_PAGE, shownPage(game));

        // The token comes from the redirect's access_token query parameter. The web view then
        // closes and a login result is recorded.
        pageMovesTo("https://www.vendor.example/oauth/done?state=1&access_token=token-xd");
        assertNull(shownWebView());
        assertEquals("token-xd", XDPlatform.getAccessToken());
        assertEquals(Arrays.asList("init", "login:token-xd"), results);
    }

    @Test
    public void weChatAndQQFallBackToTheirPages() {
        XDCore.setWXAppId("wx-app");
        XDCore.setQqAppId("qq-app");
        XDStartView screen = openTickedScreen();
        view(screen, "weixin").performClick();
        assertEquals(WECHAT_PAGE, shownPage(screen));
        pageMovesTo("https://www.vendor.example/oauth/done?access_token=token-wx");
        assertEquals(Arrays.asList("init", "login:token-wx"), results);
        assertTrue(screen.isFinishing());

        screen = openTickedScreen();
        view(screen, "qq").performClick();
        assertEquals(QQ_PAGE, shownPage(screen));
        // A page without an access_token leaves the screen open and records nothing.
        pageMovesTo("about:blank");
        assertFalse(screen.isFinishing());
        pageMovesTo("https://www.vendor.example/oauth/done?access_token=token-qq");
        assertEquals("token-qq", XDPlatform.getAccessToken());
    }

    @Test
    public void closeAndBackCancelTheLogin() {
        XDStartView screen = openScreen();
        // Close and back each finish the screen and record one cancel result.
        view(screen, "close").performClick();
        assertTrue(screen.isFinishing());

        screen = openScreen();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("init", "cancel", "cancel"), results);
    }

    @Test
    public void hintTapsShowTheVersionThenSendDiagnostics() {
        XDStartView screen = openTickedScreen();
        TextView version = (TextView) view(screen, "version");
        // Four taps leave the version hidden, and the fifth reveals the SDK version.
        for (int i = 0; i < 4; i++) {
            view(screen, "hint_button").performClick();
        }
        assertEquals(View.INVISIBLE, version.getVisibility());
        view(screen, "hint_button").performClick();
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals(XDPlatform.getSDKVersion(), version.getText().toString());

        // Five more taps start an activity whose EXTRA_INTENT is a send intent. Its text holds the
        // SDK version, client id, device model and OS release.
        for (int i = 0; i < 5; i++) {
            view(screen, "hint_button").performClick();
        }
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(XDPlatform.getSDKVersion()) && text.contains("test-app")
                && text.contains(android.os.Build.MODEL) && text.contains(android.os.Build.VERSION.RELEASE));
    }

    @Test
    public void hintTapsSpreadOverMoreThanFiveSecondsShowNothing() {
        XDStartView screen = openTickedScreen();
        // The fifth tap comes 4 × 1.3 = 5.2 s after the first, outside the five-second window, so
        // the version stays hidden.
        for (int i = 0; i < 5; i++) {
            view(screen, "hint_button").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }
        assertEquals(View.INVISIBLE, view(screen, "version").getVisibility());
    }

    @Test
    public void privacyLinkOpensThePrivacyPage() {
        XDStartView screen = openScreen();
        view(screen, "legal_info").performClick();
        assertEquals("https://www.vendor.example/privacy", shownPage(screen));
    }

    @Test
    public void aSecondLoginTapRightAfterTheFirstDoesNothing() {
        XDCore.setWXAppId("wx-app");
        XDStartView screen = openTickedScreen();
        // A tap straight after the first opens no new dialog. After one second of looper time a
        // tap opens a fresh one.
        view(screen, "weixin").performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        view(screen, "weixin").performClick();
        assertEquals(first, ShadowDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(screen, "weixin").performClick();
        assertFalse(first == ShadowDialog.getLatestDialog());
    }

    @Test
    public void returningFromAnotherAppDismissesTheProgressBarShortlyAfter() {
        XDStartView screen = openScreen();
        XDPlatform.showProgressBar(screen, "等待应用授权", false, false);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Marks the player as away in another app. Pausing and resuming clears the flag at once,
        // but the progress bar lasts until about a second of looper time passes.
        XDPlatform.isIn3rdActivity = true;
        screenController.pause().resume();
        assertFalse(XDPlatform.isIn3rdActivity);
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
    }
}
