/*
 * Covers third-party login outside the start screen's web pages: the WeChat helper app started for
 * a result, the install offer when the helper is missing or too old, and the helper's pay screen.
 * It also checks how result codes and cancel markers reach their handlers, the delayed WeChat
 * request, and QQ login through the QQ app's result. Helper presence and version are faked through
 * the shadow package manager. Replies are fed back either with receiveResult on the screen or
 * straight into XDPlatform.onActivityResultData. The progress bar is read as the latest dialog's
 * message while it is still showing.
 */
package com.xd.sdklib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.xd.SdkTestBase;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class ThirdPartyLoginTest extends SdkTestBase {

    /**
     * Registers a package with just a name and version code. Version 3 passes the helper check in
     * these tests, while version 2 triggers the install offer.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    /**
     * The helper's reply carries everything in one "result" extra: a code on success, or a cancel
     * or denied marker.
     */
    private static Intent wxResult(String result) {
        return new Intent().putExtra("result", result);
    }

    /**
     * Null means the latest dialog was dismissed or never shown. The cast assumes that dialog is
     * an AlertDialog, which holds for the progress bar here.
     */
    private static String progressMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    @Test
    public void helperAppLogsInWithTheWeChatCode() throws Exception {
        install("com.xd.wxlogin", 3);
        XDStartView screen = openScreen();
        XDPlatform.getInstance().loginWithWX(screen);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.xd.wxlogin.MainActivity", started.intent.getComponent().getClassName());
        // The helper is started for request code 1314, which the later replies must come back
        // under.
        assertEquals(1314, started.requestCode);
        assertEquals("等待应用授权", progressMessage());

        // The reply also uses 1314 as its result code. The code in the extra then logs in, stores
        // a valid third-party token and finishes the screen.
        shadowOf(screen).receiveResult(started.intent, 1314, wxResult("wx-code-2"));
        await(() -> results.size() == 2);
        assertEquals("login:" + XDPlatform.getAccessToken(), results.get(1));
        assertTrue(new XDthirdAccesstoken(game).isTokenValidate());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultCodesReachTheirHandlers() {
        install("com.xd.wxlogin", 3);
        XDStartView screen = openScreen();
        XDPlatform.getInstance().loginWithWX(screen);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Cancel and denied markers each show their own toast. The cancel also takes the progress
        // bar down, and neither logs in.
        shadowOf(screen).receiveResult(request, 1314, wxResult("xd_cancel"));
        assertEquals("请先授权微信登录！", ShadowToast.getTextOfLatestToast());
        assertNull(progressMessage());
        shadowOf(screen).receiveResult(request, 1314, wxResult("xd_denied"));
        assertEquals("微信登录被拒绝！", ShadowToast.getTextOfLatestToast());
        // Request 1314 with RESULT_OK, or request 20001 with result 1314, causes neither a login
        // nor a toast, as the final counts of one result and two toasts show.
        XDPlatform.onActivityResultData(1314, Activity.RESULT_OK, wxResult("wx-code"));
        XDPlatform.onActivityResultData(20001, 1314, wxResult("wx-code"));

        // A cancelled result on an unrelated request code still dismisses a progress bar shown
        // directly.
        XDPlatform.showProgressBar(screen, "等待应用授权", false, false);
        XDPlatform.onActivityResultData(11101, Activity.RESULT_CANCELED, null);
        assertNull(progressMessage());
        // Flushes anything posted to the main looper before counting, so a late login or toast
        // would still be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void backingOutOfTheHelperAppDismissesTheProgressBar() {
        install("com.xd.wxlogin", 3);
        XDStartView screen = openScreen();
        XDPlatform.getInstance().loginWithWX(screen);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Backing out of the helper arrives as RESULT_CANCELED with no data. That alone must
        // dismiss the progress bar and record nothing.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertNull(progressMessage());
        assertEquals(1, results.size());
    }

    @Test
    public void aMissingOrOldHelperAppIsOfferedForInstall() {
        // With version 2 installed and storage mounted, accepting the offer writes a non-empty,
        // readable WXLogin.apk into the files directory. It then starts a package-archive view
        // intent.
        install("com.xd.wxlogin", 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        XDPlatform.getInstance().loginWithWX(game);
        assertEquals("请先安装最新的“示例平台工具包”，是否现在安装？", latestAlert());
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        File copy = new File(game.getFilesDir(), "WXLogin.apk");
        assertTrue(copy.length() > 0 && copy.canRead());
        Intent installer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // With the helper gone and storage unmounted, accepting only shows the storage toast and
        // starts no activity.
        shadowOf(game.getPackageManager()).removePackage("com.xd.wxlogin");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        XDPlatform.getInstance().loginWithWX(game);
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("SD卡不可用！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payStartsTheHelpersPayScreen() {
        install("com.xd.wxlogin", 3);
        XDWxLoginUitl helper = XDWxLoginUitl.getInstance(game);
        // The helper is given the activity separately from the context passed to openWXLoginApk.
        // The pay screen is then started for result from that activity.
        XDWxLoginUitl.setActivity_(game);
        // "pay" opens PayActivity under request code 20001 with the order in the "data" extra. Any
        // other action, like "refund" below, toasts a parameter error and starts nothing.
        helper.openWXLoginApk("pay", "order-1", game);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.xd.wxlogin.PayActivity", started.intent.getComponent().getClassName());
        assertEquals("order-1", started.intent.getStringExtra("data"));
        assertEquals(20001, started.requestCode);
        assertEquals("等待应用授权", progressMessage());
        // A cancelled pay result on 20001 dismisses the progress bar just as the login path does.
        XDPlatform.onActivityResultData(20001, Activity.RESULT_CANCELED, null);
        assertNull(progressMessage());

        helper.openWXLoginApk("refund", "order-1", game);
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void weChatRequestGoesOutHalfASecondAfterTheProgressBar() {
        XDCore.setWXAppId("wx-app");
        XDStartView screen = openScreen();
        screen.showWXLogin(screen);
        assertEquals("等待应用授权", progressMessage());
        assertFalse(XDPlatform.isIn3rdActivity);
        // The progress bar is shown at once, but isIn3rdActivity turns true only after 500 ms of
        // main-looper time, when the WeChat request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(XDPlatform.isIn3rdActivity);
    }

    @Test
    public void qqAppLogsInThroughItsResult() throws Exception {
        // Installing the QQ package makes the app login available instead of the QQ web page.
        install("com.tencent.mobileqq", 1);
        XDCore.setQqAppId("qq-app");
        XDStartView screen = openTickedScreen();
        view(screen, "qq").performClick();
        assertEquals("等待应用授权", progressMessage());
        // Like WeChat's, the QQ request is sent only after the main looper advances 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", started.intent.getPackage());

        // The reply carries openid, access_token and expires_in, the last as a string. The stored
        // expiry time must then land after the current time.
        Intent reply = new Intent().putExtra("openid", "openid-2").putExtra("access_token", "qq-token")
                .putExtra("expires_in", "7776000");
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, reply);
        await(() -> results.size() == 2);
        assertEquals("login:" + XDPlatform.getAccessToken(), results.get(1));
        assertTrue(new XDthirdAccesstoken(game).getExpiredTime() > System.currentTimeMillis());
        assertNull(progressMessage());
    }
}
