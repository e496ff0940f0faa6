/*
 * Provides a shared fixture for SDK tests. Before each test it points XDHTTPService at an
 * AccountServer, moves the clock to a fresh day, resets the static SDK options, builds a plain
 * game activity, and calls XDPlatform.init with a callback that records results as strings.
 * Helpers then open the login screen from the intent that login() starts, look up views by name,
 * pump the main looper while waiting for replies, and inspect or drive the latest alert and web
 * page dialog. After each test the progress bar and every tracked activity are closed.
 */
package com.xd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AccountServer;

/**
 * A game activity that has called XDPlatform.init, the account stand-in, and the game's callback
 * results ("init", "login:token", "fail:message", "cancel").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * The server is static and created on first use, so every test in the JVM shares it.
     */
    protected static AccountServer server;
    /**
     * Counts tests, so each test moves the clock one day further than the one before.
     */
    private static long days;

    protected Activity game;
    protected ActivityController<XDStartView> screenController;
    protected final List<String> results = new ArrayList<String>();

    @Before
    public void initGame() throws IOException {
        if (server == null) {
            server = new AccountServer();
        }
        // This is set every time, so every SDK post goes to this server.
        System.setProperty(XDHTTPService.API_ORIGIN_PROPERTY, server.origin());
        // The clock restarts near 0 in each test while the SDK's statics keep earlier tests' times
        // (a device's clock is far past them): each test starts a later day.
        ShadowSystemClock.advanceBy(Duration.ofDays(++days));
        // The SDK's options live in statics and a singleton, so they are reset here to keep one
        // test's settings out of the next.
        XDCore.setWXAppId("");
        XDCore.setQqAppId("");
        XDCore.setEmulatorPay(false);
        XDPlatform platform = XDPlatform.getInstance();
        platform.setHideWX(false);
        platform.setHideQQ(false);
        platform.setHideGuester(false);
        platform.setUseWXWeb(false);
        platform.setUseQQWeb(false);
        // A plain Activity is enough to act as the game, and it becomes XDCore's activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // init reports success at once, so results starts with "init".
        platform.init(game, "test-app", new XDCallback() {
            public void onInitSucceed() { results.add("init"); }
            public void onInitFailed(String exception) { results.add("init failed"); }
            public void onLoginSucceed(String result) { results.add("login:" + result); }
            public void onLoginFailed(String errorInfo) { results.add("fail:" + errorInfo); }
            public void onLoginCanceled() { results.add("cancel"); }
            public void onGuestBindSucceed(String result) { }
            public void onLogoutSucceed() { }
            public void onPayCompleted() { }
            public void onPayFailed(String errorInfo) { }
            public void onPayCanceled() { }
        });
    }

    @After
    public void closeActivities() {
        // The progress dialog is static and would otherwise outlive the test.
        XDPlatform.dismissProgressBar();
        // Activity.class matches every tracked activity, so the game and any login screens are
        // finished and dropped.
        ActivityManager.getInstance().finishActivity(Activity.class);
    }

    /** The game's login() and the login screen that it starts. */
    protected XDStartView openScreen() {
        XDPlatform.getInstance().login();
        // Takes the intent that login() started. Robolectric does not launch it, so it is checked
        // and built by hand.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(XDStartView.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's views exist.
        screenController = Robolectric.buildActivity(XDStartView.class, intent).setup();
        return screenController.get();
    }

    /** The opened screen with its privacy box ticked. */
    protected XDStartView openTickedScreen() {
        XDStartView screen = openScreen();
        ((CheckBox) view(screen, "legal_check")).setChecked(true);
        return screen;
    }

    protected static View view(Activity activity, String id) {
        // Needs init to have run, because Res.id resolves names against XDCore's activity.
        return activity.findViewById(Res.id(id));
    }

    /** Waits for the account stand-in's reply, running the main looper, for at most 10 s. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so work
        // posted to it runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a timeout fails the test with this
        // message.
        assertTrue("no reply in time", done.getAsBoolean());
    }

    protected static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert was shown or the latest one was dismissed.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Presses a button of the alert that is showing. */
    protected static void pressAlertButton(int which) {
        // Idling afterwards runs whatever the button's listener posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web page dialog that is showing, or null. */
    protected static WebView shownWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the latest dialog's decor view, and only a showing dialog counts.
        return dialog == null || !dialog.isShowing() ? null : find((ViewGroup) dialog.getWindow().getDecorView());
    }

    /** The address of the web page that is showing on that activity. */
    protected static String shownPage(Activity owner) {
        // Dialog wraps its context, so the base context is what gets compared with the owner.
        assertEquals(owner, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        return shadowOf(shownWebView()).getLastLoadedUrl();
    }

    /** The shown page moves to an address: the login page's return. */
    protected static void pageMovesTo(String url) {
        WebView webView = shownWebView();
        // Calls the client's onPageStarted directly with the address, which is the same check
        // XDView runs on each navigation.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /**
     * Searches depth-first and returns the first WebView found, or null.
     */
    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
