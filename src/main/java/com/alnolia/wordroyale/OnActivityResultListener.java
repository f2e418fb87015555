package com.alnolia.wordroyale;

import android.content.Intent;

/**
 * This interface defines a contract for a listener that receives the result of an activity
 * started through an {@link ActivityStarter}.
 * 
 */
public interface OnActivityResultListener {
	
	/**
	 * Called at most once per launch. The listener is unregistered right after it returns.
	 */
	void onActivityResult(int resultCode, Intent intent);
	
}
