/*
 * Forwards each connectivity change to the game as the string "true" or "false" from
 * DeviceHelper.isNetworkAvailable; a failure to send is logged and swallowed rather than thrown
 * out of the receiver.
 */
package com.alnolia.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkChangedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		onNetworkChange(context);
	}

	private void onNetworkChange(Context context)
	{
		Log.i("NetworkLog"," Forcefully sending this data to unity");
		try 
		{
			UnityPlayer.UnitySendMessage("GameController", "OnNetworkChange",String.valueOf(DeviceHelper.isNetworkAvailable(context)));
		}
		catch (Exception e) 
		{
			Log.i("NetworkLog", "UnitySendMessage failed"+e.getMessage());
		}
	}
}
