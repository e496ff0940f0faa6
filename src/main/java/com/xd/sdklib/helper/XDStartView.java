/*
 * Presents the login-choice dialog. onCreate registers the activity with ActivityManager, sizes
 * and dims its window from the SDK window size, then builds one of two screens from the same
 * "start_youke" layout. With emulator pay, showLogin offers WeChat, QQ and account login, and each
 * choice hands off to XDPlatform. Otherwise showLoginWithGuester adds a guest button, a privacy
 * checkbox that must be ticked, and native-app or web routes for WeChat and QQ. Each chosen
 * channel is reported to Sensors Analytics as the LT event with LT_01 set to the channel name, and
 * the close button and back key both report a login cancel through the core's result callback.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.Res;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class  XDStartView extends Activity{
    public static final String TAG = XDStartView.class.getSimpleName();

    private Context mContext;

    /**
     * Default display metrics, rotated by setScreenSize so that in landscape the width is the
     * longer side; the pivot logic compares the SDK window against it.
     */
    protected DisplayMetrics screenSize;
    protected float scale;
    /**
     * Static, so it is shared by every instance; each onCreate refreshes it from XDPlatform before
     * setScreenSize reads it.
     */
    protected static Boolean isLandscape = false;
    protected LayoutInflater mInflater;

    protected LinearLayout layout_start;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registration is what lets close() later finish this activity through ActivityManager by
        // class.
        ActivityManager.getInstance().addActivity(this);
        hideNavigationBar();
        mContext = this;
        isLandscape = XDPlatform.getLandscape();

        // Must follow the isLandscape assignment, because setScreenSize swaps dimensions based on
        // it.
        screenSize = setScreenSize(getDisplayMetrics(mContext));
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The XDView window size is passed through dp2px before use, and the same conversion is
        // repeated in the pivot checks so the two stay comparable.
        layoutParams.height = DensityUtil.dp2px( mContext, XDView.getXDWindowSize().heightPixels);
        layoutParams.width = DensityUtil.dp2px( mContext, XDView.getXDWindowSize().widthPixels);
        // STYLE_NORMAL is 1.0, so the window itself stays fully opaque; only the area behind it is
        // dimmed, which takes effect through FLAG_DIM_BEHIND below.
        layoutParams.alpha = STYLE_NORMAL;
        layoutParams.dimAmount =0.3f; //设置窗口周围区域的颜色的透明度
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The emulator-pay screen has no guest option and no checkbox gate; every other case gets
        // the guest screen.
        if (XDCore.isEmulatorPay()) {
            showLogin();
        } else {
            showLoginWithGuester();
        }
    }



    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The metrics come from this activity's default display, not from the given context.
     */
    protected DisplayMetrics getDisplayMetrics( Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }




    /**
     * Mutates and returns the same object: in landscape a 1080x1920 size becomes 1920x1080, while
     * portrait or already-wide sizes come back unchanged.
     */
    private DisplayMetrics setScreenSize(DisplayMetrics size)
    {
        if (isLandscape)
        {
            int hold = 0;
            if (size.widthPixels < size.heightPixels)
            {
                hold = size.widthPixels;
                size.widthPixels = size.heightPixels;
                size.heightPixels = hold;
            }
        }
        return size;
    }


    /**
     * Compares references only, so an equal but distinct context still counts as changed.
     */
    public boolean isContextChanged( Context context) {
        return mContext != context;
    }


    /**
     * Any exception from ActivityManager is printed and swallowed, so click handlers still go on
     * to their transition and hand-off steps.
     */
    public void close()
    {
        try
        {
            ActivityManager.getInstance().finishActivity(XDStartView.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showLogin(){
        setContentView(Res.layout("start_youke"));
        // Shadows the scale field; only this local value is applied to the layout.
        final float scale = XDView.getTransformScale();

        layout_start = (LinearLayout) findViewById(Res.id("startLayout"));

        // When the converted window overflows the screen, the pivot moves by the overflow so that
        // scaling keeps the content on screen; for example, a 800 px window height on a 720 px
        // landscape screen gives hold 80 and pivotY 360 - 80 = 280. When the window fits, the
        // view's default pivot is kept.
        float hold = 0;
        if (isLandscape)
        {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels)
            {
                hold = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels ) - screenSize.heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px( this, XDView.getXDWindowSize().widthPixels)/2);
                layout_start.setPivotY(screenSize.heightPixels/2 - hold);
            }
        }
        else
        {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels)
            {
                hold = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels ) - screenSize.widthPixels;
                layout_start.setPivotX(screenSize.widthPixels/2 - hold);
                layout_start.setPivotY(DensityUtil.dp2px( this, XDView.getXDWindowSize().heightPixels)/2);
            }
        }
        layout_start.setScaleX(scale);
        layout_start.setScaleY(scale);
        final LinearLayout weixin = (LinearLayout) findViewById(Res.id("weixin"));
        final LinearLayout qq = (LinearLayout) findViewById(Res.id("qq"));
        final ImageButton xd = (ImageButton) findViewById(Res.id("xd"));
        // Relies on the seventh child of startLayout being the bottom row. btnXD is read at index
        // 1 before index 0 is removed, and its left margin is cleared so the remaining button is
        // not offset.
        final LinearLayout layout_bottom = (LinearLayout)layout_start.getChildAt(6);
        ImageButton btnXD = (ImageButton) layout_bottom.getChildAt(1);
         ((ViewGroup.MarginLayoutParams) btnXD.getLayoutParams()).leftMargin = 0;
        layout_bottom.removeViewAt(0);

        // Each branch closes the dialog and cancels the transition before opening the next login
        // screen; an analytics failure is only printed and does not affect the login flow.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick( View v)
            {
                int id = v.getId();
                if (id == Res.id("weixin"))
                {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().openWechatQRCode();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
                        SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else if(id == Res.id("qq"))
                {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().openLoginViewAndQQ();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "qq");
                        SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else if(id == Res.id("xd"))
                {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().openLoginView();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                        SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }
        };

        weixin.setOnClickListener(listener);
        qq.setOnClickListener(listener);
        xd.setOnClickListener(listener);

        setUpCloseButton();
        handleLegalAffairs();
    }
    protected void showLoginWithGuester() {
        setContentView(Res.layout("start_youke"));

        // Cleared whenever this screen is built; showWXLogin and showQQLogin set it again when a
        // third-party request goes out.
        XDPlatform.isIn3rdActivity = false;

        final float scale = XDView.getTransformScale();

        layout_start = (LinearLayout) findViewById(Res.id("startLayout"));

        float hold = 0;
        if (isLandscape)
        {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels)
            {
                hold = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels ) - screenSize.heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px( this, XDView.getXDWindowSize().widthPixels)/2);
                layout_start.setPivotY(screenSize.heightPixels/2 - hold);
            }
        }
        else
        {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels)
            {
                hold = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels ) - screenSize.widthPixels;
                layout_start.setPivotX(screenSize.widthPixels/2 - hold);
                layout_start.setPivotY(DensityUtil.dp2px( this, XDView.getXDWindowSize().heightPixels)/2);
            }
        }
        layout_start.setScaleX(scale);
        layout_start.setScaleY(scale);



        final ImageButton guest = (ImageButton) findViewById(Res.id("youke"));
        final LinearLayout weixin = (LinearLayout) findViewById(Res.id("weixin"));
        final LinearLayout qq = (LinearLayout) findViewById(Res.id("qq"));
        final ImageButton xd = (ImageButton) findViewById(Res.id("xd"));
        final View hintButton =  findViewById(Res.id("hint_button"));

        // WeChat is shown only when the platform does not hide it and a WeChat app id is
        // configured.
        if (!XDPlatform.getInstance().isHideWX() && !XDCore.getInstance().getWXAppId().equals("")) {
        } else {
            weixin.setVisibility(View.GONE);
        }

        if (XDPlatform.getInstance().isHideQQ()) {

            qq.setVisibility(View.GONE);
        }

        // With neither WeChat nor QQ available, go straight to the account login
        if ((XDPlatform.getInstance().isHideWX() || XDCore.getInstance().getWXAppId().equals(""))
                && XDPlatform.getInstance().isHideQQ())
        {
            // With no social option left, the user is sent straight to account login. No return
            // follows, so the remaining setup below still runs on the finishing activity.
            XDPlatform.getInstance().openLoginView();
            close();
            overridePendingTransition(0, 0);
            try {
                JSONObject properties = new JSONObject();
                properties.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
            }catch(Exception e){
                e.printStackTrace();
            }

        }

        if (XDPlatform.getInstance().isHideGuester()) {

            guest.setVisibility(View.GONE);
        }
        View.OnClickListener listener = new View.OnClickListener() {
            // Looked up once, when the listener is created. Every click routed here, the hint
            // button included, stops at the alert until the box is ticked.
            private CheckBox legal = (CheckBox) findViewById(Res.id("legal_check"));

            @Override
            public void onClick( View v)
            {
                if (!legal.isChecked()) {
                    XDView.alert(v.getContext(),
                            "进入游戏前，请先阅读并同意《星河用户隐私权声明》。", "操作提示", null, null, "返回", null);
                    return;
                }

                int id = v.getId();
                if (id == Res.id("weixin"))
                {

                    // The web route is used when WeChat is not installed or web login is forced;
                    // the URL carries the core app id. The early return skips the analytics
                    // tracking that the native route performs.
                    if (!WXAPIHelper.getWxApi().isWXAppInstalled()
                            || XDPlatform.getInstance().isUseWXWeb()) {
                        XDView.openWebView(
                                "https://www.vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(),
                                XDStartView.this);
                        return;
                    }
                    else {

                        // The two native routes are chosen by comparing the configured WeChat app
                        // id with generalWxAppId: a match goes through XDPlatform.loginWithWX,
                        // anything else uses showWXLogin in this class.
                        if(XDCore.getWXAppId().equals( generalWxAppId))
                        {
                            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                            XDPlatform.getInstance().loginWithWX(XDStartView.this);
                        }
                        else
                        {
                            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                            showWXLogin(XDStartView.this);
                        }
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
                            SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                }
                else if(id == Res.id("qq"))
                {
                    // QQ falls back to the web page when the client is unavailable, web login is
                    // forced, or no QQ app id is set; either way the choice is tracked below.
                    if (!QQAPIHelper.isQQClientAvailable(mContext)
                            || XDPlatform.getInstance().isUseQQWeb()
                            || XDCore.getQqAppId().isEmpty()
                            ) {
                        XDView.openWebView("https://www.vendor.example/oauth/sdk_qq_login",  XDStartView.this);
                    } else {
                        showQQLogin();
                    }

                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "qq");
                        SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else if(id == Res.id("xd"))
                {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().openLoginView();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                        SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else if (id == Res.id("youke"))
                {
                    // Guest login is delegated entirely to XDPlatform.checkGuester; this activity
                    // is not closed here.
                    XDPlatform.checkGuester();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "guest");
                        SensorsDataAPI.sharedInstance(mContext).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else if (id == Res.id("hint_button"))
                {
                    onClickHintView();
                }
            }
        };
        // Guest, WeChat, QQ and XD clicks pass through XDClickProxy, while the hint button gets
        // the bare listener.
        XDClickProxy clickProxy = new XDClickProxy(listener);
        guest.setOnClickListener(clickProxy);

        weixin.setOnClickListener(clickProxy);
        qq.setOnClickListener(clickProxy);
        xd.setOnClickListener(clickProxy);
        hintButton.setOnClickListener(listener);
        setUpCloseButton();
        handleLegalAffairs();
    }

    /**
     * Wires the legal-info text to open the privacy page; it is not gated by the checkbox.
     */
    private void handleLegalAffairs() {
        View infoTextView = findViewById(Res.id("legal_info"));
        infoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                XDView.openWebView("https://www.vendor.example/privacy");
            }
        });
    }
    public void  showWXLogin(final Context context){
        // 調用WXAPIFactory實例的sendReq方法來執行授權
        final SendAuth.Req req = new SendAuth.Req();
        // 設置授權作用域（應用需要獲取用戶資料一般寫snsapi_userinfo）
        req.scope = "snsapi_userinfo";
        // The state value travels with the request; the handler code that receives the WeChat
        // response is not in this class.
        req.state="xdcompt";
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WXAPIHelper.getWxApi().sendReq(req);
                // The flag is set only once the request has actually been sent, 500 ms after the
                // progress bar appears.
                XDPlatform.isIn3rdActivity = true;

            }
        }, 500);
        // Shown immediately, on whichever activity ActivityManager reports as current, so it
        // appears before the delayed request.
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权",false, false);
    }

    private static Handler handlerTimer = new Handler();
    /**
     * Dismisses the shared progress bar and swallows any failure, for example when no bar is
     * showing.
     */
    private static Runnable runnable = new Runnable() {
        public void run() {
            try{
                XDPlatform.dismissProgressBar();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every activity result reaches XDPlatform before the default handling runs.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Shows progress and sets the third-party flag at once, then starts the QQ login 500 ms later
     * on this thread's Looper.
     */
    public void showQQLogin(){
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(),"等待应用授权",false, false);
        XDPlatform.isIn3rdActivity = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cast holds because onCreate sets mContext to this activity.
                QQAPIHelper.getQqApi().login((Activity)mContext, "get_user_info", QQAPIHelper.getLoginListener());
            }
        }, 500);
    }


    protected void setUpCloseButton() {

        ImageButton close = (ImageButton) findViewById(Res.id("close"));


        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Closing reports XD_ACTION_RET_LOGIN_CANCEL with an empty message, the same code
                // onBackPressed sends.
                if(id == Res.id("close")){
                    close();
                    overridePendingTransition(0, 0);
                    // The result is reported after close() has been requested, so listeners get it
                    // while the dialog is going away.
                    XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
                }
            }
        };

        close.setOnClickListener(listener);
    }

    protected static final float STYLE_NORMAL = 1.0f;

    /**
     * Static ring of the last five hint-tap times, shared by every instance and kept across dialog
     * openings.
     */
    private static long[] mHints = new long[5/*click times*/];
    public static String generalWxAppId = "YOUR_WX_APP_ID";
    // Five taps within the interval show the SDK version, or send diagnostics once it is shown
    public void onClickHintView() {
        // Shifts out the oldest tap and appends the newest one. The check passes when the
        // fifth-most-recent tap is within 5000 ms: for example, taps at 0, 1, 2, 3 and 4 s give
        // 4000 and trigger. Until five taps are recorded, mHints[0] is 0, so the difference is the
        // whole uptime.
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000/*click interval*/) {
            {
                Log.e(TAG, "version");
                // Resetting the array means a further five quick taps are needed before the next
                // trigger.
                mHints = new long[5/*click times*/];
                TextView versionTextView = (TextView) findViewById(Res.id("version"));
                // The first trigger reveals the SDK version; any trigger while the version is
                // already visible sends diagnostics instead.
                if (versionTextView.getVisibility() == View.INVISIBLE) {
                    versionTextView.setText(XDPlatform.getSDKVersion());
                    versionTextView.setVisibility(View.VISIBLE);
                } else {

                    Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                    XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
                    return;
                }
            }

        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus)

    {
        super.onWindowFocusChanged( hasFocus);

        if( hasFocus)
        {
            // The system may show the bars again while focus is lost, so the flags are reapplied
            // whenever focus returns.
            hideNavigationBar();

        }
    }
    @Override
    protected void onResume()
    {
        // Runs on every resume, including the return from an external login app or web view, and
        // before the superclass resume.
        XDPlatform.thirdAuthTimeout();
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // XD_ACTION_RET_LOGIN_CANCEL is reported after the activity has started finishing.
        super.onBackPressed();
        XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
    }


    /**
     * The flags are set through the window's layout params rather than through the decor view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // The immersive flags exist only from KitKat; older versions keep the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().setAttributes(params);
        }
    }
}
