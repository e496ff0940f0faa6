/*
 * Provides UI helpers around login: plain alert dialogs, a web page dialog that watches its
 * navigations for an access token, and the login window's size and scale. openWebView hands a
 * found token to XDLoginService.onLoginSuccess, so a web login ends the same way as the other
 * routes. The size methods follow XDPlatform.getLandscape, which reports portrait until
 * setLandscape(true) is called.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

/**
 * Alerts, the web login pages and the login window's size.
 */
public class XDView {

    /** The login window's sides in dp; the long side is the width in landscape. */
    private static final int WINDOW_LONG_DP = 400;
    private static final int WINDOW_SHORT_DP = 320;

    public static void alert(Context context, String message) {
        // This shows an empty title and a single positive button. The negative text is null, so
        // there is no negative button.
        alert(context, message, "", null, null, "确定", null);
    }

    /**
     * A null button text leaves that button out.
     */
    public static void alert(Context context, String message, String title,
                             DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnClickListener negativeListener,
                             String positiveText, String negativeText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    public static void openWebView(String url) {
        // Uses the newest running activity from ActivityManager.
        openWebView(url, ActivityManager.getInstance().currentActivity());
    }

    /**
     * Shows the page in a dialog on that activity. When the page moves to an address whose query
     * carries access_token, the dialog closes and that token completes the login.
     */
    public static void openWebView(String url, Activity activity) {
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // Uri.getQueryParameter throws on non-hierarchical URIs, such as mailto: ones, so
                // those are treated as carrying no token.
                String token = uri.isHierarchical() ? uri.getQueryParameter("access_token") : null;
                // This runs at the start of every navigation, including the first page. A missing
                // or empty token leaves the dialog open.
                if (!TextUtils.isEmpty(token)) {
                    // The dialog is closed before the login completes, so it does not stay over
                    // the game.
                    dialog.dismiss();
                    XDLoginService.onLoginSuccess(token, false);
                }
            }
        });
        dialog.setContentView(webView);
        // Loading starts before show, and addresses are checked from the very first page.
        webView.loadUrl(url);
        dialog.show();
    }

    /**
     * The login window's size in dp, by the game's orientation.
     */
    public static DisplayMetrics getXDWindowSize() {
        // The fields hold dp rather than pixels, and density is left unset.
        DisplayMetrics size = new DisplayMetrics();
        boolean landscape = XDPlatform.getLandscape();
        // Landscape gives 400 wide by 320 high; portrait gives 320 by 400.
        size.widthPixels = landscape ? WINDOW_LONG_DP : WINDOW_SHORT_DP;
        size.heightPixels = landscape ? WINDOW_SHORT_DP : WINDOW_LONG_DP;
        return size;
    }

    /**
     * The scale, at most 1, at which the login window fits the screen.
     */
    public static float getTransformScale() {
        DisplayMetrics screen = XDCore.getInstance().getActivity().getResources().getDisplayMetrics();
        DisplayMetrics window = getXDWindowSize();
        // A 720x1280 screen at density 3 is 426.7 by 240 dp. In landscape that gives
        // min(426.7/400, 240/320) = 0.75.
        float longSide = Math.max(screen.widthPixels, screen.heightPixels) / screen.density;
        float shortSide = Math.min(screen.widthPixels, screen.heightPixels) / screen.density;
        boolean landscape = XDPlatform.getLandscape();
        float width = landscape ? longSide : shortSide;
        float height = landscape ? shortSide : longSide;
        // The scale is capped at 1, so the window shrinks to fit but never grows.
        return Math.min(1f, Math.min(width / window.widthPixels, height / window.heightPixels));
    }
}
