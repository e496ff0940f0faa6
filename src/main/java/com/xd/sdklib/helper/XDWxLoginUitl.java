/*
 * Opens a separately installed helper package for WeChat login or pay through
 * startActivityForResult. If that package is missing or older than versionCode 3, it offers to
 * install an APK bundled in assets instead. Every method works on one static Activity, which the
 * constructor and setActivity_ set. The host must pass its onActivityResult calls to the static
 * onActivityResultData. That method ends the wait spinner and hands a login code to XDCore.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XDWxLoginUitl {
	/**
	 * Overwrites the shared static activity, so the Activity given to the most recent constructor
	 * call is the one every method uses.
	 */
	public XDWxLoginUitl(Activity v) {
		setActivity_(v);
	}

	/**
	 * Minimum helper versionCode; an installed version below this is treated like a missing helper
	 * and leads to the install prompt.
	 */
	private static final int wxapkVersion = 3;

	private static XDWxLoginUitl instance;

	/**
	 * Only the first call builds the instance, and later calls return it without updating the
	 * static activity, so their Activity argument has no effect.
	 */
	public static XDWxLoginUitl getInstance(Activity v) {
		if (instance == null) {
			synchronized (XDWxLoginUitl.class) {
				instance = new XDWxLoginUitl(v);
			}

		}
		return instance;
	}

	// 跳转到微信登录或支付，未安装工具包时提示安装
	public void openWXLoginApk(String loginOrPay, String data, Context _Context) {
		// getAppVersion yields 0 for a missing package, so an installed helper with versionCode 2
		// still falls to the install dialog.
		if (isAppInstalled("com.xd.wxlogin")
				&& getAppVersion("com.xd.wxlogin") >= wxapkVersion) {
			Intent it = new Intent();
			// loginOrPay must be exactly "login" or "pay"; any other value shows a toast and
			// returns before the progress bar is shown.
			if (loginOrPay.equals("login")) {
				it.setClassName("com.xd.wxlogin",
						"com.xd.wxlogin.MainActivity");
				// The login request code is 1314, and onActivityResultData also expects 1314 as
				// the result code before it reads the login reply.
				getActivity_().startActivityForResult(it, WX_LOGIN_ONRESULT_CODE);
			} else if (loginOrPay.equals("pay")) {
				it.setClassName("com.xd.wxlogin", "com.xd.wxlogin.PayActivity");
				// The pay payload is passed on as given under the "data" extra.
				it.putExtra("data", data);
				getActivity_().startActivityForResult(it, WX_PAY_ONRESULT_CODE);
			} else {
				Toast.makeText(activity_, "参数错误", Toast.LENGTH_SHORT).show();
				return;
			}

			// Shown after the helper is launched. onActivityResultData dismisses it on any result
			// of the login or pay request.
			XDPlatform.showProgressBar(
					ActivityManager
							.getInstance().currentActivity(),
					"等待应用授权", false, false);

		} else {
			// The positive button copies the bundled APK and opens the system installer, while the
			// negative button only closes the dialog.
			XDView.alert(_Context, "请先安装最新的“示例平台工具包”，是否现在安装？", "",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {

								// Installing stops with a toast unless external storage is
								// mounted, even though the APK is written to the app's internal
								// files directory.
								if (!Environment.getExternalStorageState()
										.equals(Environment.MEDIA_MOUNTED)) {

									Toast.makeText(getActivity_(), "SD卡不可用！",
											Toast.LENGTH_SHORT).show();

									return;

								}

								// If the asset is missing, open throws an IOException, and the
								// catch below turns it into the failure toast.
								InputStream ins = getActivity_().getAssets().open("WXLogin.apk");

								File file = new File(
										getActivity_().getFilesDir(),
										"WXLogin.apk");

								if (file.exists()) {

									file.delete();

								}

								inputStreamToFile(ins, file);
								// Passing ownerOnly=false makes the copy readable by every app,
								// which lets the installer read it from this app's private
								// directory.
								file.setReadable(true, false);

								 Intent intent = new Intent(
								         Intent.ACTION_VIEW);
								 intent.setDataAndType(
								         Uri.fromFile(file),
								         "application/vnd.android.package-archive");
								 getActivity_().startActivity(intent);

							}

							catch (IOException e)

							{

								e.printStackTrace();
								Toast.makeText(getActivity_(), "安装失败，请重试！",
										Toast.LENGTH_SHORT).show();

							}
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}, "安装", "取消");
		}

	}

	/**
	 * Static, so the host can call it even when it holds no instance.
	 */
	public static void onActivityResultData(int requestCode, int resultCode,
			Intent data) {
		// Any result of the login or pay request, a back-out included, ends the wait.
		if (requestCode == WX_LOGIN_ONRESULT_CODE || requestCode == WX_PAY_ONRESULT_CODE) {
			XDPlatform.dismissProgressBar();
		}
		// A pay reply only dismisses the spinner; a login reply needs both codes to be 1314.
		if (resultCode == WX_LOGIN_ONRESULT_CODE
				&& requestCode == WX_LOGIN_ONRESULT_CODE) {// 微信登陆返回

			String wxcode = data.getStringExtra("result");
			Log.d("startview获得的微信code", wxcode);
			// The sentinel replies "xd_cancel" and "xd_denied" are matched ignoring case, and an
			// empty code is ignored.
			if (wxcode.equalsIgnoreCase("xd_cancel")) {// 授权登陆被取消
				if (getActivity_() != null)
					Toast.makeText(getActivity_(), "请先授权微信登录！", Toast.LENGTH_SHORT).show();
			} else if (wxcode.equalsIgnoreCase("xd_denied")) {// 用户已经拒绝过

				if (getActivity_() != null)
					Toast.makeText(getActivity_(), "微信登录被拒绝！", Toast.LENGTH_SHORT).show();

			} else if (wxcode.length() > 0) {
				// Any other non-empty code is sent to XDCore.wxLogin with the source "app".
				XDCore.getInstance().wxLogin(wxcode, "app");
			}

		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the instance.
	 */
	Handler handlerTimer = new Handler();
	/**
	 * Dismisses the progress bar and prints any exception instead of throwing it.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {

				XDPlatform.dismissProgressBar();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	// version
	private int getAppVersion(String uri) {

		// Returns the installed versionCode, or 0 when the package is not found.
		PackageManager pm = getActivity_().getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(uri, 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// whether the package is installed
	private boolean isAppInstalled(String uri) {
		PackageManager pm = getActivity_().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Copies the stream into the file in 8 KB chunks, truncating any existing content, and closes
	 * the output and then the input even when an exception is thrown.
	 */
	private static void inputStreamToFile(InputStream ins, File file)
			throws IOException

	{

		try {
			OutputStream os = new FileOutputStream(file);
			try {

				int bytesRead = 0;

				byte[] buffer = new byte[8192];

				// read returns -1 at the end, so a 20000-byte asset is written as 8192, 8192 and
				// then 3616 bytes.
				while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {

					os.write(buffer, 0, bytesRead);

				}

			} finally {
				os.close();
			}
		} finally {
			ins.close();
		}

	}

	public static Activity getActivity_() {
		return activity_;
	}

	public static void setActivity_(Activity activity_) {
		XDWxLoginUitl.activity_ = activity_;
	}

	private static Activity activity_;

	/**
	 * Request codes for the helper; 1314 also serves as the login result code.
	 */
	private static final int WX_LOGIN_ONRESULT_CODE = 1314;
	private static final int WX_PAY_ONRESULT_CODE = 20001;
}
