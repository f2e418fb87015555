/*
 * Static helpers for the push-notification code: they read icon resource ids and a display name
 * from the app's manifest meta-data, broadcast a message string, and URL-decode text. Each
 * meta-data reader goes through the application context's package manager and returns a fallback
 * value (null, 0 or "Game") when the context is null, the package lookup fails or the meta-data
 * bundle is absent. The notification builders in GCMIntentService call these readers and supply
 * their own fallback for the small icon.
 */
package com.alnolia.wordroyale;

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
     * Tag used on log messages.
     */
    static final String TAG = "trade";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Meta-data keys looked up in the application's manifest entry; the first holds a string, the
     * two icon keys hold resource ids read with getInt.
     */
    static final String APP_NAME = "com.alnolia.app_name";
    static final String LARGE_ICON = "com.alnolia.push_notification_large_icon_id";
    static final String SMALL_ICON = "com.alnolia.push_notification_small_icon_id";
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    static final String SERVER_URL = "http://www.google.com";

	
	/**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Anything registered for this action receives the text under EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    /**
     * Returns null, not the input, if the UTF-8 decoder cannot be used; "a%20b" decodes to "a b"
     * and "+" decodes to a space.
     */
    static String decodeUrl(String url) {

        String decodedUrl = null;

        // Decode the URL.
        try {

            decodedUrl = URLDecoder.decode(url, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

        }

        return decodedUrl;

    }

    /**
     * Returns null when the context is null, the package or meta-data lookup fails, or reading or
     * decoding the icon throws, so the notification simply has no large icon.
     */
    static Bitmap getLargeIcon(Context context){
        if(context != null){
            Context appContext = context.getApplicationContext();
            try {
                ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    try {
                        // An absent key reads as 0 from the Bundle.
                        int largeIconID = info.metaData.getInt(CommonUtilities.LARGE_ICON);
                        return BitmapFactory.decodeResource(appContext.getResources(), largeIconID);
                    }catch (Exception e) {

                    }

                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Returns 0 as a sentinel when no usable icon is found; the callers in GCMIntentService then
     * use the application's own icon.
     */
    static int getSmallIcon(Context context)
    {
        int resourceID = 0;
        if(context != null){
            Context appContext = context.getApplicationContext();
            try {
                ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    try {

                        int smallIconID = info.metaData.getInt(CommonUtilities.SMALL_ICON);
                        // An id that does not resolve to a drawable throws and is caught below,
                        // leaving resourceID at 0.
                        if(appContext.getResources().getDrawable(smallIconID) != null){
                            resourceID = smallIconID;
                        }

                    }catch (Exception e) {

                    }

                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

        }
        return resourceID;
    }


    static String GetApplicationName(Context context){
        if(context != null){
            Context appContext = context.getApplicationContext();
            try {
                ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    try {
                        // If the key is absent, getString yields null here rather than the "Game"
                        // fallback.
                        return info.metaData.getString(CommonUtilities.APP_NAME);
                    }catch (Exception e) {

                    }

                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        return "Game";
    }
}
