/*
 * Holds, in a singleton, the state the rest of the SDK reads: the game activity and callback per
 * instance, and the app ids and emulator flag as statics. XDPlatform.init fills in the activity,
 * app id and callback; the WeChat and QQ ids come from their setters. RetInfo, reached through
 * getRetInfo, maps a Constants result code onto the matching XDCallback method.
 */
package com.xd.xdsdk;

import android.app.Activity;

import com.xd.sdklib.helper.XDLoginService;

/**
 * Keeps the game's activity, callback, app ids and emulator setting, and turns the SDK's result
 * codes into calls on the game's XDCallback.
 */
public class XDCore {

    private static final XDCore instance = new XDCore();

    /**
     * These are static, so the ids and the emulator flag are shared by every caller and survive
     * between inits.
     */
    private static String appId = "";
    private static String wxAppId = "";
    private static String qqAppId = "";
    private static boolean emulatorPay = false;

    /**
     * Both stay null until init runs, and getActivity and RetInfo depend on them.
     */
    private Activity activity;
    private XDCallback callback;
    private final RetInfo retInfo = new RetInfo();

    public static XDCore getInstance() {
        return instance;
    }

    /**
     * This is package-private, so outside callers go through XDPlatform.init.
     */
    void init(Activity activity, String appId, XDCallback callback) {
        this.activity = activity;
        XDCore.appId = appId;
        this.callback = callback;
    }

    /**
     * The game activity given to XDPlatform.init.
     */
    public Activity getActivity() {
        return activity;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getWXAppId() {
        return wxAppId;
    }

    public static void setWXAppId(String wxAppId) {
        XDCore.wxAppId = wxAppId;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static void setQqAppId(String qqAppId) {
        XDCore.qqAppId = qqAppId;
    }

    /**
     * Emulator mode: the login screen offers WeChat, QQ and XD as web pages, with no guest entry.
     */
    public static boolean isEmulatorPay() {
        return emulatorPay;
    }

    public static void setEmulatorPay(boolean emulatorPay) {
        XDCore.emulatorPay = emulatorPay;
    }

    /**
     * Logs in with the code that WeChat handed back.
     */
    public void wxLogin(String code, String authType) {
        new XDLoginService().wxLogin(code, authType);
    }

    public RetInfo getRetInfo() {
        return retInfo;
    }

    /**
     * As an inner class, RetInfo reads the enclosing instance's callback at call time and sees the
     * latest init.
     */
    public class RetInfo {
        /**
         * Calls the game's XDCallback for a Constants code; msg is the token or the error.
         */
        public void onResult(int code, String msg) {
            switch (code) {
                case Constants.XD_ACTION_RET_INIT_SUCCESS:
                    callback.onInitSucceed();
                    break;
                case Constants.XD_ACTION_RET_LOGIN_SUCCESS:
                // Guest and normal logins both reach onLoginSucceed with the token, so the
                // callback cannot tell them apart.
                case Constants.XD_ACTION_RET_LOGIN_GUESTMODE:
                    callback.onLoginSucceed(msg);
                    break;
                case Constants.XD_ACTION_RET_LOGIN_FAIL:
                    callback.onLoginFailed(msg);
                    break;
                case Constants.XD_ACTION_RET_LOGIN_CANCEL:
                    callback.onLoginCanceled();
                    break;
                // Any other code is dropped, and no callback runs for it.
                default:
                    break;
            }
        }
    }
}
