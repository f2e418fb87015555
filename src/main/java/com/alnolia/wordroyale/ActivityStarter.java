package com.alnolia.wordroyale;

import android.content.Intent;
import android.content.IntentSender;

/**
 * This interface defines a contract for an activity starter - that is, an object that
 * starts activities on the caller's behalf and calls a listener on completion.
 * 
 */
public interface ActivityStarter {

    /**
     * This method is analogous to {@link android.app.Activity#startActivityForResult(Intent, int)},
     * but receives the result asynchronously on a listener.
     *
     * @param intent The activity intent.
     * @param listener The listener to receive the result of the activity.
     */
    void startActivityForResult(Intent intent, OnActivityResultListener listener);

    /**
     * This method is analogous to {@link android.app.Activity#startIntentSenderForResult(IntentSender, int, Intent, int, int, int)},
     * but receives the result asynchronously on a listener.
     *
     * @param intentSender The intent sender.
     * @param fillInIntent The fill-in intent.
     * @param flagsMask The flags mask.
     * @param flagsValues The flags values.
     * @param extraFlags The extra flags.
     * @param listener The listener to receive the result of the activity.
     * @throws IntentSender.SendIntentException Thrown in case of errors.
     */
    void startIntentSenderForResult(IntentSender intentSender, Intent fillInIntent, int flagsMask,
                                    int flagsValues, int extraFlags, OnActivityResultListener listener)
			throws IntentSender.SendIntentException;

}
