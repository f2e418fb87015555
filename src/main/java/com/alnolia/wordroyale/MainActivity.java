/*
 * Hosts the Unity player and provides the Java calls the game's scripts make: push-token
 * registration, reading a deep-link URL, sharing text through another app, and runtime permission
 * checks and requests. Results go back to Unity via UnitySendMessage to a "GameController" object,
 * as "permission:true/false" strings or the raw token. The static mActivity set in onCreate is
 * shared with GCMIntentService and the static dialog helper, so it has to be assigned before
 * registration starts. Activity results for requests made through ActivityStarter are routed to
 * ActivityStarterImpl, and all others go to the Unity base class.
 */
package com.alnolia.wordroyale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Acts as an ActivityStarter by forwarding to mActivityStarterImpl, which maps its own request
 * codes to listeners.
 */
public class MainActivity extends UnityPlayerActivity implements ActivityStarter, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds the pending result listeners; onActivityResult must keep consulting it first or those
     * listeners are never called.
     */
    private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);

    /**
     * These codes are matched in onRequestPermissionsResult to tell which permission a result
     * belongs to.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Set to the most recently created instance and read from other classes and from static code.
     */
    public static MainActivity mActivity;
    private String pushToken;
    public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";
    /**
     * Last deep-link URL built in onNewIntent, kept until removeurl clears it.
     */
    private String urllink = null;
    /**
     * Only intents carrying this action cancel a notification and drop its stored entry in
     * onNewIntent.
     */
    public static final String NOTIFICATION_CLICKED_ACTION = "notificationclicked";
    public static final String NOTIFICATIONID = "notificationid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Quits and clears any player still held by this object before the base onCreate runs.
        if(mUnityPlayer != null){
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
        // Must come before startPushNotificationRegistration, which reads mActivity.
        mActivity = this;

        startPushNotificationRegistration();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Preload the AsyncTask class on the main thread.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }



        // Runs the launching intent through the same URL and notification handling as later
        // intents, so a link that started the app is stored too.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * ActivityStarterImpl returns true only for request codes it issued itself (counting up from
     * 1000); everything else reaches the Unity base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Try to delegates the result processing to the ActivityStarterImpl.
        if (! mActivityStarterImpl.onActivityResult(requestCode, resultCode, intent)) {
            // Activity result not processed - pass to super.
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener callback) {
        mActivityStarterImpl.startActivityForResult(intent, callback);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues,
                                           int extraFlags, OnActivityResultListener callback) throws IntentSender.SendIntentException {
        mActivityStarterImpl.startIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, callback);
    }

    /**
     * Accepts a name but does nothing with it.
     */
    public void setListener(String name)
    {
    }


    public String getPushToken()
    {
        return pushToken;
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Below Honeycomb the method returns right after the base call, with no system UI flags
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { return; }

        if (hasFocus) {
            // The 100 ms delay applies the flags after the focus change has been handled.
            getWindow().getDecorView().postDelayed(new Runnable() {
                public void run() {
                    // Starts from the current flags so ones already set are kept; on KitKat and
                    // later all five hide and immersive flags are ORed in.
                    int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();

                    // Navigation bar hiding: Backwards compatible to ICS.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; }

                    // Status bar hiding: Backwards compatible to Jellybean
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; }

                    // Immersive mode: Backward compatible to KitKat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }

                    getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                }
            }, 100);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        Uri data = intent.getData();
        if(data != null){
            if (extras != null) {
                Uri.Builder builder = data.buildUpon();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String) {
                        builder.appendQueryParameter(key, (String) value);
                    }
                }
                data = builder.build();
            }

            // Only set when the intent has data; an intent without data leaves the earlier URL in
            // place.
            urllink = data.toString();
            Log.i("Checking"," onNewIntent received URL : "+urllink);

        }
        if(intent.getAction() != null && intent.getAction().equals(NOTIFICATION_CLICKED_ACTION)){
            // A missing id defaults to 0; the same id names both the notification to cancel and
            // its preferences key, as its decimal string.
            int id = intent.getIntExtra(NOTIFICATIONID, 0);
            NotificationManager notificationManager = (NotificationManager)mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
            SharedPreferences sharedPreferences = mActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(Integer.toString(id));
            editor.apply();

        }

    }

    /**
     * Returns the last stored deep link, or null if none was received or removeurl has run since.
     */
    public String geturl(){
        Log.i("Checking", "getURL "+urllink);
        return urllink;
    }

    public String removeurl(){
        urllink = null;
        // Always returns null after clearing the stored link.
        return urllink;
    }

    /**
     * Sends name and link as two lines of plain text to the app whose package is set below;
     * returns "error" if that app cannot handle the intent, for example when it is not installed.
     */
    public String shareOnWatsApp(String name, String link){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, name + "\n"+link);
        try
        {
            mActivity.startActivity(sendIntent);
            return "success";
        }
        catch(ActivityNotFoundException ex)
        {
            return "error";
        }
    }

    public boolean isPermissionGranted(String permission) {

        // Checks against mActivity, the last created instance, rather than this object.
        if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {

            // You can use the API that requires the permission.
            return true;

        } else {

            return false;

        }

    }

    /**
     * Only GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE are handled; any other permission string gets
     * no request and no Unity callback. A system request reports back through
     * onRequestPermissionsResult.
     */
    public void askForPermission(final String permission) {

        switch (permission) {

            case android.Manifest.permission.GET_ACCOUNTS:

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    showMessageOKCancel("You need to allow access to Contacts to be able to login",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // One listener serves both buttons, so the pressed button
                                    // decides: OK requests the permission, Cancel reports false to
                                    // Unity at once without a system prompt.
                                    if (which== DialogInterface.BUTTON_POSITIVE)
                                    {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.GET_ACCOUNTS},
                                                MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                                    }
                                    else
                                    {
                                        UnityPlayer.UnitySendMessage ("GameController", "OnGetPermissionResult", android.Manifest.permission.GET_ACCOUNTS + ":false");
                                    }
                                }
                            });

                } else {

                    // Contact permissions have not been granted yet. Request them directly.
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.GET_ACCOUNTS},
                            MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);

                }

                break;

            // Requested directly, with no rationale dialog.
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:

                ActivityCompat.requestPermissions(this, new String[]{permission},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                break;

        }

    }

    /**
     * Posts to the UI thread because callers may be on another thread; it uses the static
     * mActivity, so that must already be set.
     */
    private static void showMessageOKCancel(final String message, final DialogInterface.OnClickListener okListener) {

        mActivity.runOnUiThread(new Runnable(){

            @SuppressLint("NewApi")
            public void run(){

                AlertDialog.Builder builder;

                // Lollipop and later get the Material light alert theme; older versions use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Light_Dialog_Alert);

                } else {

                    builder = new AlertDialog.Builder(mActivity);

                }

                builder.setMessage(message);
                builder.setPositiveButton("OK", okListener);
                builder.setNegativeButton("Cancel", okListener);
                builder.create();
                builder.show();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission granted.
                    Log.e("Permissions", "Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", android.Manifest.permission.GET_ACCOUNTS + ":" + "true");

                } else {

                    Log.e("Permissions", "Not Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", android.Manifest.permission.GET_ACCOUNTS + ":" + "false");

                }

                break;

            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted.
                    Log.e("Permissions", "Granted");
                    UnityPlayer.UnitySendMessage ("GameController", "OnGetPermissionResult", android.Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + "true");

                } else {

                    Log.e("Permissions", "Not Granted");
                    UnityPlayer.UnitySendMessage ("GameController", "OnGetPermissionResult", android.Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + "false");

                }

                break;

            }

        }

    }

    /**
     * Called both from startPushNotificationRegistration and from GCMIntentService.onRegistered,
     * so Unity receives the token whether it was cached or newly issued.
     */
    public void setPushToken(String token) {
        pushToken = token;
        UnityPlayer.UnitySendMessage("GameController", "SetPushToken", token);
    }

    /**
     * GCM registration for push notifications.
     */
    public void startPushNotificationRegistration()
    {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(mActivity.getApplicationContext());

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(mActivity.getApplicationContext());

        // An already-stored id is reused; otherwise register starts an asynchronous registration
        // whose id later arrives in GCMIntentService.onRegistered.
        String regId = GCMRegistrar.getRegistrationId(mActivity.getApplicationContext());
        if (regId == null || regId.length() < 1) {
            GCMRegistrar.register(mActivity.getApplicationContext(), CommonUtilities.SENDER_ID);
            Log.i("PushReg", "reg id was null... retrying");
        }
        else {
            Log.i("PushReg", regId);
            setPushToken(regId);
        }
    }

}
