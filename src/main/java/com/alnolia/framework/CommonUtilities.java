/*
 * Shared helpers for the notification code: a broadcast that hands a message to the UI, URL
 * decoding, and three lookups that read the app's manifest meta-data for a large icon bitmap, a
 * small icon resource id and an app name. Each lookup starts from the caller's application context
 * and fetches ApplicationInfo with GET_META_DATA. It falls back to a default (null, 0 or the
 * built-in name) when the caller is null or the lookup fails.
 */
package com.alnolia.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class CommonUtilities {
	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

	/**
	 * Meta-data keys read by the lookups below: the manifest must hold an int resource id under
	 * each icon key and a string under the name key.
	 */
	static final String LARGE_ICON = "com.alnolia.push_notification_large_icon_id";
	
	static final String SMALL_ICON = "com.alnolia.push_notification_small_icon_id";
	
	static final String APP_NAME = "com.alnolia.app_name";
			
	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	static final String EXTRA_MESSAGE = "message";

	static final String SERVER_URL = "http://www.google.com";

	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	static final String TAG = "trade";
	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);

		intent.putExtra(EXTRA_MESSAGE, message);

		context.sendBroadcast(intent);
	}
	
	static String decodeUrl(String url) {
		String decodedUrl = null;
		try {
			// URLDecoder also turns '+' into a space, so "a%20b+c" becomes "a b c"; null is
			// returned only when the charset is rejected.
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return decodedUrl;
	}
	
	static Bitmap getLargeIcon(Context caller)
	{
		Bitmap icon = null;
		if(caller != null)
		{
			Context context = caller.getApplicationContext();
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (null != ai && null != ai.metaData) 
				{
					try{
						// A missing key yields 0, and any exception during lookup or decoding
						// leaves the icon null.
						int iconId = ai.metaData.getInt(LARGE_ICON);
						icon = BitmapFactory.decodeResource(context.getResources(), iconId);
					}catch(Exception ex){
						icon =  null;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return icon;
	}
	
	static int getSmallIcon(Context caller)
	{
		//Default Icon
		int iconId = 0;
		
		if(caller != null)
		{
			Context context = caller.getApplicationContext();
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (null != ai && null != ai.metaData) 
				{
					try{
						iconId = ai.metaData.getInt(SMALL_ICON);
						// Checking the drawable makes sure the returned id resolves; a missing or
						// failing resource falls back to 0, which the notification receiver
						// replaces with the app icon.
						if(null == context.getResources().getDrawable(iconId))
						{
							iconId = 0;	
						}
					}catch(Exception ex){
						iconId = 0;	
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return iconId;
	}
	
	static String GetApplicationName(Context caller)
	{
		//get app name from metadata
		String appName = "Game";
		if(caller != null)
		{
			Context context = caller.getApplicationContext();
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (null != ai && null != ai.metaData) {
					try{
						// If the meta-data exists but lacks this key, getString returns null and
						// that replaces the "Game" default.
						appName = ai.metaData.getString(APP_NAME);
					}catch(Exception ex){
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return appName;
	}
}
