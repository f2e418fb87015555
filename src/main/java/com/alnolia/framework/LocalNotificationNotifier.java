/*
 * Schedules and cancels local notifications through AlarmManager. Each alarm fires a broadcast to
 * LocalNotificationReceiver carrying the id, title and message. A static background flag, set by
 * the host, tells that receiver whether to post a system notification or hand the message to the
 * running game. The preferences file named here is the one the receiver uses for unread messages,
 * so clearing it resets every group's backlog.
 */
package com.alnolia.framework;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotificationNotifier 
{
	private static final LocalNotificationNotifier localNotificationNotifier  = new LocalNotificationNotifier();

	public static boolean m_backgroundMode = false; 

	public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";

	public static LocalNotificationNotifier getInstance() {
		return localNotificationNotifier;
	}

	public static void setLocalNotification(
			Context context,
			int notificationID, 
			int timerValue, 
			String title, 
			String message )
	{
		//Get current alarm manager.
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		//Create pending intent on how to react, when timer expires.
		Intent intent = new Intent( context, LocalNotificationReceiver.class );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("NotificationId",notificationID);
		intent.putExtra("Title",title);
		intent.putExtra("Message",message);

		// The notification id is the request code, and FLAG_UPDATE_CURRENT refreshes the extras,
		// so scheduling an id again replaces its earlier alarm. timerValue is in seconds: 30 fires
		// 30,000 ms later on the elapsed clock, which counts through sleep but does not wake the
		// device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		//Start timer.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+timerValue*1000, pendingIntent);

		Log.e("Alnolia", "Setting Local N after seconds " + timerValue );	
	}

	public static void setBackgroundMode(boolean mode )
	{
		m_backgroundMode = mode;
	}

	public static void cancelNotification(
			Context context,
			int notificationID)
	{
		//Get current alarm manager.
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent( context, LocalNotificationReceiver.class );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// PendingIntent equality checks component, category and request code, not extras, so this
		// bare intent finds the scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	public static void CancelAll (Context  myContext)
	{
		// Uses the current Unity activity's context rather than the argument, so it needs a
		// running activity.
		NotificationManager mNotificationManager = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		ClearNotificationOnAppOpen(myContext);
	}

	public static void ClearNotificationOnAppOpen (Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
}
