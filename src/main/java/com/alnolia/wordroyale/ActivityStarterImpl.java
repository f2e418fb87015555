package com.alnolia.wordroyale;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

/**
 * Keeps a map from request code to listener. The owning activity must forward its onActivityResult
 * calls here, or no listener ever runs.
 */
public class ActivityStarterImpl implements ActivityStarter {

    private static final String LOG_TAG = "ActivityStarterImpl";

	private Activity mActivity = null;
	/**
	 * This is the first code handed out. Codes then count up and wrap to 0 after overflow, so a
	 * code is only reused once its listener is gone.
	 */
	private int mNextRequestCode = 1000;
	private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<OnActivityResultListener>();
	
	public ActivityStarterImpl(Activity activity) {
		mActivity = activity;
	}

    /**
     * Callback for when an activity you launched exits.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param intent      An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     * @return Returns a boolean indicating whether the result was processed or not.
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d(LOG_TAG, String.format(
                "onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s",
                requestCode,
                resultCode,
                intent));

        // Try to find a corresponding registered OnActivityResultListener.
        OnActivityResultListener listener = mRegisteredListeners.get(requestCode);

        if (listener != null) {

            // Got one. Pass it the result and unregister it.
            listener.onActivityResult(resultCode, intent);
            // The listener is removed only after it returns, so a listener that throws stays
            // registered and keeps its code taken.
            mRegisteredListeners.remove(requestCode);

            return true;

        } else {

            // Didn't find a corresponding listener - indicate that the result wasn't processed.
            return false;

        }

    }

    /**
     * Launches an activity and passes the result to a callback.
     *
     * @param intent The intent to start the activity.
     * @param callback The callback on completion of the activity.
     */
	public void startActivityForResult(Intent intent, OnActivityResultListener callback) {
		
		// The listener is registered before the launch. If the launch throws, the entry is never
		// removed and its code stays taken.
		int requestCode = registerListener(callback);

        Log.d(LOG_TAG, String.format(
                "startActivityForResult() - Intent = %s, listener = %s, request code = %s",
                intent,
                callback,
                requestCode));

		mActivity.startActivityForResult(intent, requestCode);

	}

    /**
     * Launches an intent sender and passes the result to a callback.
     *
     * @param intentSender The intent sender.
     * @param fillInIntent The fill-in intent.
     * @param flagsMask The flags mask.
     * @param flagsValues The flags values.
     * @param extraFlags The extra flags.
     * @param callback The callback that receives the result on completion.
     * @throws android.content.IntentSender.SendIntentException Thrown in case of errors.
     */
	public void startIntentSenderForResult(
            IntentSender intentSender,
            Intent fillInIntent,
            int flagsMask,
            int flagsValues,
            int extraFlags,
            OnActivityResultListener callback)
			throws IntentSender.SendIntentException {
		
		int requestCode = registerListener(callback);

        Log.d(LOG_TAG, String.format(
                "startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s",
                intentSender,
                fillInIntent,
                flagsMask,
                flagsValues,
                extraFlags,
                callback,
                requestCode));

		mActivity.startIntentSenderForResult(
                intentSender,
                requestCode,
                fillInIntent,
                flagsMask,
                flagsValues,
                extraFlags);

	}

    /**
     * Generates a unique request code identifier to use when invoking a new activity and receiving the results.
     *
     * @return The request code as a unique token for each new request code.
     */
	private int getNextRequestCode() {

		// Skips codes still held by pending listeners. The loop ends unless every non-negative int
		// is in use.
		while(true) {
			// Wrap around to zero after overflow.
			if(mNextRequestCode < 0) {
				// Incrementing past Integer.MAX_VALUE gives Integer.MIN_VALUE, which is reset here
				// so codes never go negative.
				mNextRequestCode = 0;
			}

			// indexOfKey returns a negative value when the key is absent, i.e. the code is free.
			if(mRegisteredListeners.indexOfKey(mNextRequestCode) < 0) {
				int requestCode = mNextRequestCode;
				++mNextRequestCode;

				return requestCode;
			}

			++mNextRequestCode;
		}

	}

    /**
     * Registers a new listener in the internal listeners list.
     *
     * @param listener The listener to register.
     * @return The request code used to launch the activity where the listener is used.
     */
	private int registerListener(OnActivityResultListener listener) {

		int requestCode = getNextRequestCode();
		// getNextRequestCode only returns free keys, so this put never replaces a pending
		// listener.
		mRegisteredListeners.put(requestCode, listener);

		return requestCode;

	}

}
