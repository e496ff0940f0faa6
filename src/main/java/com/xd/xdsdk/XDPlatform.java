/*
 * Acts as the singleton the game calls. init stores the game in XDCore and ActivityManager and
 * reports init success; login either rechecks a stored WeChat or QQ credential or opens
 * XDStartView. The open methods show account pages in XDView's web dialog, whose token check
 * finishes the login. A single static progress dialog is shown and dismissed from here by the
 * login code, and thirdAuthTimeout clears it after a return from the WeChat or QQ app. The
 * instance flags hold login-screen options, while orientation is static and read by XDView's
 * sizing.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;

/**
 * The game's entry to the SDK: init, login and the login screen's settings.
 */
public class XDPlatform {

    /**
     * Reported by getSDKVersion and included in the diagnostics text.
     */
    private static final String SDK_VERSION = "1.0.0";

    /**
     * How long after the return from the WeChat or QQ app the progress bar stays, in ms.
     */
    private static final long THIRD_AUTH_TIMEOUT_MILLIS = 1000;

    private static final XDPlatform instance = new XDPlatform();

    /**
     * Set while the WeChat or QQ app is asked for a login.
     */
    public static boolean isIn3rdActivity = false;

    private static boolean landscape = false;
    /**
     * At most one dialog is tracked; a new one dismisses and replaces the old one.
     */
    private static ProgressDialog progressBar;

    private boolean hideWX = false;
    private boolean hideQQ = false;
    private boolean hideGuester = false;
    private boolean useWXWeb = false;
    private boolean useQQWeb = false;

    public static XDPlatform getInstance() {
        return instance;
    }

    /**
     * Keeps the game activity, its app id and callback, and reports XD_ACTION_RET_INIT_SUCCESS.
     */
    public void init(Activity activity, String appid, XDCallback callback) {
        // XDCore must hold the callback before the init result below, because RetInfo calls it.
        XDCore.getInstance().init(activity, appid, callback);
        // The game is registered so currentActivity can fall back to it when no SDK screen is
        // running.
        ActivityManager.getInstance().addActivity(activity);
        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
    }

    /**
     * Logs in with the stored WeChat or QQ credential, or else opens the login screen.
     */
    public void login() {
        Activity activity = XDCore.getInstance().getActivity();
        XDthirdAccesstoken thirdAccesstoken = new XDthirdAccesstoken(activity);
        // With a valid stored credential, check() logs in without showing the login screen.
        if (thirdAccesstoken.isTokenValidate()) {
            thirdAccesstoken.check();
        } else {
            // The screen is started from the game activity, and the result arrives later through
            // the callback.
            activity.startActivity(new Intent(activity, XDStartView.class));
        }
    }

    public static String getAccessToken() {
        // Returns whatever token XDLoginService.onLoginSuccess last stored.
        return new XDStoreToken(XDCore.getInstance().getActivity()).getToken();
    }

    public static String getAppid() {
        return XDCore.getAppId();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The name of the method that calls this, then the text.
     */
    public static String buildMessage(String text) {
        // Index 0 is getStackTrace itself and index 1 is buildMessage, so index 2 is its caller:
        // called from login, it gives "login: text".
        return Thread.currentThread().getStackTrace()[2].getMethodName() + ": " + text;
    }

    /**
     * Logs in as a guest on this device.
     */
    public static void checkGuester() {
        Activity activity = XDCore.getInstance().getActivity();
        // ANDROID_ID is sent as the guest's device id.
        new XDLoginService().checkGuester(
                Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * The account page, on the game activity.
     */
    public void openLoginView() {
        // client_id carries the app id. When the page returns an address with access_token in its
        // query, the login finishes.
        XDView.openWebView("https://www.vendor.example/oauth/sdk_login?client_id=" + XDCore.getAppId(),
                XDCore.getInstance().getActivity());
    }

    public void openWechatQRCode() {
        XDView.openWebView("https://www.vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getAppId(),
                XDCore.getInstance().getActivity());
    }

    public void openLoginViewAndQQ() {
        // Unlike the other pages, this one gets no client_id.
        XDView.openWebView("https://www.vendor.example/oauth/sdk_qq_login", XDCore.getInstance().getActivity());
    }

    /**
     * Logs in through the helper app com.xd.wxlogin.
     */
    public void loginWithWX(Activity activity) {
        XDWxLoginUitl.setActivity_(activity);
        XDWxLoginUitl.getInstance(activity).openWXLoginApk("login", "", activity);
    }

    /**
     * Hands an activity result to the WeChat helper app and to QQ's SDK.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
        // A new login listener is made per call, so a QQ result flows to XDLoginService through
        // QQAPIHelper.
        Tencent.onActivityResultData(requestCode, resultCode, data, QQAPIHelper.getLoginListener());
    }

    /**
     * The other app came back with no answer: the progress bar goes shortly after.
     */
    public static void thirdAuthTimeout() {
        if (isIn3rdActivity) {
            // The flag is cleared first, so a second call before it is set again does nothing.
            isIn3rdActivity = false;
            // The dismiss is posted on the main looper, so the dialog closes 1000 ms later on the
            // UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressBar();
                }
            }, THIRD_AUTH_TIMEOUT_MILLIS);
        }
    }

    public void sendUsageAndDiagnosticsInformation() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text lists the SDK version, app id, device maker and model, and the Android
        // release.
        intent.putExtra(Intent.EXTRA_TEXT, "SDK version: " + getSDKVersion()
                + "\nApp id: " + getAppid()
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE);
        // The text is sent from the newest running activity through the system chooser, with no
        // chooser title.
        ActivityManager.getInstance().currentActivity().startActivity(Intent.createChooser(intent, null));
    }

    public static void showProgressBar(Context context) {
        showProgressBar(context, "", false, false);
    }

    /**
     * Shows the progress dialog, replacing the one shown before.
     */
    public static void showProgressBar(Context context, String message, boolean cancelable,
                                       boolean canceledOnTouchOutside) {
        // Dismissing first keeps one dialog at a time; the new one belongs to the given context.
        dismissProgressBar();
        progressBar = new ProgressDialog(context);
        progressBar.setMessage(message);
        progressBar.setCancelable(cancelable);
        progressBar.setCanceledOnTouchOutside(canceledOnTouchOutside);
        progressBar.show();
    }

    public static void dismissProgressBar() {
        // The null check makes extra calls harmless, and clearing the field lets a later show
        // start fresh.
        if (progressBar != null) {
            progressBar.dismiss();
            progressBar = null;
        }
    }

    public static boolean getLandscape() {
        return landscape;
    }

    public static void setLandscape(boolean landscape) {
        XDPlatform.landscape = landscape;
    }

    public boolean isHideWX() {
        return hideWX;
    }

    public void setHideWX(boolean hideWX) {
        this.hideWX = hideWX;
    }

    public boolean isHideQQ() {
        return hideQQ;
    }

    public void setHideQQ(boolean hideQQ) {
        this.hideQQ = hideQQ;
    }

    public boolean isHideGuester() {
        return hideGuester;
    }

    public void setHideGuester(boolean hideGuester) {
        this.hideGuester = hideGuester;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }

    public void setUseWXWeb(boolean useWXWeb) {
        this.useWXWeb = useWXWeb;
    }

    public boolean isUseQQWeb() {
        return useQQWeb;
    }

    public void setUseQQWeb(boolean useQQWeb) {
        this.useQQWeb = useQQWeb;
    }
}
