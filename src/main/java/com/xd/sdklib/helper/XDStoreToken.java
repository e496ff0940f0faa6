/*
 * Keeps a single token string in the private "XDUserToken" preferences file under the key
 * "XDToken", using the context given at construction.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class XDStoreToken
{
	private static final String PREFS_NAME = "XDUserToken";
	private Context context = null;

	public XDStoreToken(Context c)
	{
		context = c;
	}

	public void setToken(String token)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("XDToken", token);
		// commit() writes synchronously, so a following getToken sees the new value.
		editor.commit();
	}

	public String getToken()
	{
		SharedPreferences share = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns "" when nothing has been stored.
		return share.getString("XDToken", "");
	}

	public void cleanToken()
	{

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Clears the token by storing "" instead of removing the key, so getToken then gives the
		// same result as for a fresh install.
		editor.putString("XDToken", "");
		editor.commit();
	}
}
