/*
 * Handles the broadcasts fired by scheduled local notifications. When background mode is on or no
 * Unity activity exists, it appends the message to a per-group unread list in shared preferences.
 * It then posts one inbox-style notification per group listing every stored line, and a tap
 * relaunches the app with the group id. Otherwise the message goes straight to the game object
 * through UnitySendMessage. The stored lists grow until LocalNotificationNotifier clears the
 * preferences file.
 */
package com.alnolia.framework;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotificationReceiver extends BroadcastReceiver {

	public static final String NOTIFICATION_CLICKED_ACTION = "notificationclicked";
	private static final String NOTIFICATION_DELETED_ACTION = "notificationdeleted";
	public static final String NOTIFICATIONID = "notificationid";
	public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(LocalNotificationNotifier.m_backgroundMode || UnityPlayer.currentActivity == null)
		{
			Log.e("Alnolia", "onReceive LocalNotificationReceiver");		
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			//Set default groupnotification id
			int groupNotificationId = 100;
			// A missing extra yields the 100 default, which getGroupID keeps, so such alarms share
			// group 100.
			groupNotificationId = getGroupID(intent.getIntExtra("NotificationId", groupNotificationId));
			String message = intent.getStringExtra("Message");

			// The message is stored before the list is read back, so the list already includes it.
			setUnReadNotifications(context,message,groupNotificationId);

			//Get unreadmessages to add it into inboxStyle
			String unreadMessage = getUnReadNotifications(context,groupNotificationId);
			Bitmap largeIcon = CommonUtilities.getLargeIcon(context);
			int smallIcon = CommonUtilities.getSmallIcon(context);
			// 0 means the meta-data names no drawable: the app's own icon stands in.
			if(smallIcon == 0)
			{
				smallIcon = context.getApplicationInfo().icon;
			}

			Log.e("Alnolia",String.format("SmallIcon ID - %d",smallIcon));

			if(context.getClass() != null)
			{
				Log.e("Alnolia","activityClass != null");

				Log.e("Alnolia","package name "+context.getApplicationInfo().packageName);
				// The launcher intent reopens the app's main activity; the custom action and group
				// id extra let the app tell a notification tap from a normal launch.
				Intent clickIntent = context.getPackageManager()
						.getLaunchIntentForPackage(
								context.getApplicationInfo().packageName);

				//add property to intent to call the onNotificationClick in app
				clickIntent.setAction(NOTIFICATION_CLICKED_ACTION);
				clickIntent.putExtra(NOTIFICATIONID, groupNotificationId);

				clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The group id is the request code, so each group's notification has its own
				// PendingIntent and keeps its own id extra.
				PendingIntent contentIntent = PendingIntent.getActivity(context, groupNotificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				//We need to store a group notification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				//Create Builder

				String appName = CommonUtilities.GetApplicationName(context);
				String tickerText = message;
				String lineText =  message;

				builder.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(appName)
				.setSmallIcon(smallIcon)
				.setLargeIcon(largeIcon)
				.setTicker(tickerText)
				.setContentText(lineText);

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(appName);
				builder.setStyle(inboxStyle);

				// After messages "a" then "b" in one group the stored value is "a||b", giving two
				// inbox lines and a count of 2. Empty pieces are skipped as lines but still
				// counted.
				String[] unreadMessageArray = unreadMessage.split("\\|\\|");
				for (int i = 0; i < unreadMessageArray.length; i++) 
				{
					if(unreadMessageArray[i].length()>0)
					{
						inboxStyle.addLine(unreadMessageArray[i]);
					}
				}

				builder.setContentText(lineText)
				.setNumber(unreadMessageArray.length);

				Log.e("Alnolia","last");

				// Posting under the group id replaces the group's previous notification instead of
				// stacking a new one.
				mNotificationManager.notify(groupNotificationId, builder.build());
			}
		}else if(LocalNotificationNotifier.m_backgroundMode == false && UnityPlayer.currentActivity != null)
		{
			String message = intent.getStringExtra("Message");
			// On this path nothing is stored, so messages shown in the game never join the unread
			// lists.
			UnityPlayer.UnitySendMessage("GameController","showTopNotification", message);
		}
	}

	public static void setUnReadNotifications(Context context,String message,int groupNotificationId)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String unreadNotifications = getUnReadNotifications(context,groupNotificationId);

		if(unreadNotifications.length() > 0)
		{
			// The "||" separator is what onReceive splits on.
			unreadNotifications = unreadNotifications.concat("||"+message);
		}else
		{
			unreadNotifications = message;
		}

		// Keyed by the group id as text, e.g. group 1000 under "1000".
		editor.putString(Integer.toString(groupNotificationId), unreadNotifications);

		// Commit the edits!
		editor.commit();
	}

	public static String getUnReadNotifications(Context context, int groupNotificationId)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns an empty string when the group has no stored messages.
		return settings.getString(Integer.toString(groupNotificationId), "");
	}

	private int getGroupID(int notificationId)
	{
		int groupId = notificationId;
		//Ids between 1000 and 1999 share one group
		if(notificationId > 1000 && notificationId < 1999)
		{
			groupId = 1000;

		}

		return groupId;
	}
}
