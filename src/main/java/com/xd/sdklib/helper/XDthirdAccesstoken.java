/*
 * Keeps one third-party login credential in the private SharedPreferences file
 * "XDthirdAccesstoken": either a WeChat refresh token or a QQ openId and access token, together
 * with an auth type and an expiry time. Each public setter first calls cleanToken, so storing one
 * kind of credential erases the other. A missing value reads back as "" or 0. check() sends
 * whatever is stored to XDLoginService for validation and prefers the WeChat token.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class XDthirdAccesstoken {
	private final static String TAG = XDthirdAccesstoken.class.getSimpleName();
	/**
	 * Every accessor opens this same preferences file, so all instances share one store.
	 */
	private final static String PREFS_NAME = "XDthirdAccesstoken"; // 文件名
	private final static String FILEPATH = Environment
			.getExternalStorageDirectory().getPath() + "/xindong";
	private final static String XD_PRE_FILENAME = "XDthirdAccessFile";

	/**
	 * Supplies the preferences; the same Context is kept for the life of the object.
	 */
	private Context context = null;

	public XDthirdAccesstoken(Context c) {
		this.context = c;
	}

	/** 接口 */
	public void setWXRefreshToken(String refreshToken, String authType) {
		// The store is cleared before the empty check, so an empty token leaves nothing stored at
		// all.
		cleanToken();
		if (refreshToken.isEmpty() == false) {
			setToken(refreshToken);
			setAuthType(authType);
		}
	}

	public void setQQOpenIdAndAccessToken(String openId, String accessToken,
			String authType) {
		cleanToken();
		// Both QQ values must be non-empty; if either is empty, the store stays cleared.
		if (openId.isEmpty() == false && accessToken.isEmpty() == false) {
			setQQOpenId(openId);
			setQQAccessToken(accessToken);
			setAuthType(authType);
		}
	}

	/**
	 * Tests only that a credential is present; it never compares against expired_time.
	 */
	public boolean isTokenValidate() {
		if (getToken().isEmpty() == false
				|| (getQQAccessToken().isEmpty() == false && getQQOpenId()
						.isEmpty() == false)) {
			return true;
		}
		return false;
	}

	public void check() {
		if (isTokenValidate()) {
			// The QQ pair is checked only when no WeChat token is stored.
			if (getToken().isEmpty()) {
				checkQQ(getQQOpenId(), getQQAccessToken(), getAuthType());
			} else {
				checkWX(getToken(), getAuthType());
			}

		}
	}

	/**
	 * Writes empty defaults instead of removing keys, so the getters read the same values as for a
	 * fresh install.
	 */
	public void cleanToken() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE); // 以私有模式打开
		// 写入键值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", "");
		editor.putString("OpenId", "");
		editor.putString("AccessToken", "");
		editor.putString("auth_type", "");
		editor.putLong("expired_time", 0);
		// commit writes synchronously, so later reads in the same call see the cleared values.
		editor.commit();
	}

	/** 接口 end */
	private void checkWX(final String refreshToken, final String authType) {
		// A new service object is created for each check.
		XDLoginService service = new XDLoginService();
		service.checkWXRefreshToken(refreshToken, authType);
	}

	private void checkQQ(final String openid, final String accessToken,
			final String authType) {
		XDLoginService service = new XDLoginService();
		service.checkQQOpenIdAndAccessToken(openid, accessToken, authType);
	}

	/** Token */
	private void setToken(String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE); // 以私有模式打开
		// 写入键值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("Token", token);
		editor.commit();
	}

	private void setQQOpenId(String openId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE); // 以私有模式打开
		// 写入键值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("OpenId", openId);
		editor.commit();
	}

	private void setQQAccessToken(String accessToken) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE); // 以私有模式打开
		// 写入键值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("AccessToken", accessToken);
		editor.commit();
	}

	private void setAuthType(String authType) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE); // 以私有模式打开
		// 写入键值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The auth type is stored as given and later passed back to the service by check().
		editor.putString("auth_type", authType);
		editor.commit();
	}

	// 设置QQ授权过期时间
	public void setExpiredTime(long expiredTime) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE); // 以私有模式打开
		// 写入键值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("expired_time", expiredTime);
		editor.commit();
	}

	/** Token */
	private String getToken() {
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("Token", "");
	}

	private String getQQOpenId() {
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("OpenId", "");
	}

	private String getQQAccessToken() {
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("AccessToken", "");
	}

	private String getAuthType() {
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return share.getString("auth_type", "");
	}

	// 获取QQ授权过期时间
	public long getExpiredTime() {
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns 0 if the time was never set or after cleanToken.
		return share.getLong("expired_time", 0);
	}
}
