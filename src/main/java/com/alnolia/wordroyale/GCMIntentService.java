/*
 * Receives push-notification events from the GCM client library and turns each incoming message
 * into one system notification that opens MainActivity. On a message, the payload extra becomes
 * the ticker and text, the action extra becomes the link URI, and an optional bigpictureurl extra
 * is downloaded first. A decoded bitmap selects the big-picture layout; otherwise the text layout
 * is used. Registration results are passed to the running MainActivity, which hands the token to
 * the Unity side.
 */
package com.alnolia.wordroyale;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The sender id passed here is used by the base service when it handles registration.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String regId) {

        Log.i(TAG, "Device registered: regId = " + regId);

        // The static reference is set in MainActivity.onCreate; if no activity has been created
        // yet the token is only logged here.
        if(MainActivity.mActivity != null){
            MainActivity.mActivity.setPushToken(regId);
        }

    }

    @Override
    protected void onUnregistered(Context context, String regId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message"+intent.getStringExtra("payload"));
        // The action extra is passed on as the notification's link URL, which MainActivity later
        // receives as intent data.
        String payload = intent.getStringExtra("payload");
        String action = intent.getStringExtra("action");
        String bigpictureurl = intent.getStringExtra("bigpictureurl");
        Bitmap bmp = null;
        // A missing or empty picture URL skips the download and leads straight to the text
        // notification.
        if(bigpictureurl != null && !bigpictureurl.isEmpty()){
            ImageDownloader imageDownloader = new ImageDownloader();
            try {
                // get() blocks this call until the download finishes, so the notification is
                // posted only after the image is available or has failed.
                bmp = imageDownloader.execute(bigpictureurl).get();

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        }
        // A null bitmap, from an IO error, an undecodable response or an interrupted wait, falls
        // back to the text-only notification.
        if(bmp != null){
            generateNotificationBigPicture(context,payload, action,bmp);
        }else{

            generateLinkNotification(context,payload, action);
        }

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Delegates the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Reads the large icon from manifest meta-data; a null icon is passed on unchanged.
     */
    public static void generateLinkNotification(Context context, String ticker, String url) {

        Bitmap largeIcon = CommonUtilities.getLargeIcon(context);

        generateLinkNotification(context,ticker, url, largeIcon);

    }

    public static void generateNotificationBigPicture(Context context, String ticker, String url,Bitmap bmp) {

        Bitmap largeIcon = CommonUtilities.getLargeIcon(context);

        generateLinkNotificationwithBigPicture(context, ticker, url,bmp, largeIcon);

    }

    /**
     * The small icon comes from meta-data or else the app icon, the title from GetApplicationName,
     * and the ticker string serves as ticker, body and expanded text.
     */
    public static void generateLinkNotification(Context context, String ticker, String url, Bitmap largeIcon) {

        NotificationCompat.Builder mBuilder;
        // Check for empty url.

        Uri uri = null;

        try {
            // A null or empty URL leaves uri null, so the launch intent carries no data; any parse
            // exception is ignored the same way.
            if(url != null && !url.isEmpty()){

                uri = Uri.parse(url);

            }
        }catch (Exception e){

        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int smallIconID;

        // 0 is the sentinel from getSmallIcon meaning no usable meta-data icon.
        smallIconID = CommonUtilities.getSmallIcon(context);
        if(smallIconID == 0){
            smallIconID = context.getApplicationInfo().icon;
        }

        String appName = CommonUtilities.GetApplicationName(context);
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconID)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setDefaults(Notification.DEFAULT_ALL)

                .setLargeIcon(largeIcon)
                .setContentTitle(appName)
                .setContentText(ticker)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
        ;

        // Tapping the notification opens MainActivity; its onNewIntent reads the URI from the
        // intent data.
        Intent launchIntent = new Intent(context, MainActivity.class);

        launchIntent.setData(uri);

        // With an existing MainActivity at the top of the task, these flags deliver the intent to
        // its onNewIntent instead of creating another instance.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and flags 0 are used for every notification built here.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0));

        // Builds the notification and issues it.
        mNotifyMgr.notify(50, mBuilder.build());
    }

    /**
     * Same steps as generateLinkNotification, but the expanded view shows the downloaded bitmap
     * with the ticker as summary text.
     */
    public static void generateLinkNotificationwithBigPicture(Context context, String ticker, String url,Bitmap bmp, Bitmap largeIcon) {

        NotificationCompat.Builder mBuilder;
        // Check for empty url.

        Uri uri = null;

        try {
            if(url != null && !url.isEmpty()){

                uri = Uri.parse(url);

            }
        }catch (Exception e){

        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int smallIconID;

        smallIconID = CommonUtilities.getSmallIcon(context);
        if(smallIconID == 0){
            smallIconID = context.getApplicationInfo().icon;
        }


        String appName = CommonUtilities.GetApplicationName(context);

        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIconID)
                .setAutoCancel(true)
                .setTicker(ticker)
                .setDefaults(Notification.DEFAULT_ALL)

                .setLargeIcon(largeIcon)
                .setContentTitle(appName)
                .setContentText(ticker)
                .setStyle(new NotificationCompat.BigPictureStyle()

                        .setSummaryText(ticker).bigPicture(bmp))
        ;

        Intent launchIntent = new Intent(context, MainActivity.class);

        launchIntent.setData(uri);

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notify call after this posts with the fixed id 50, as the text version does, so a
        // new notification replaces the one already shown.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, 0));

        // Builds the notification and issues it.
        mNotifyMgr.notify(50, mBuilder.build());
    }


    /**
     * Runs only the download in the background; the pre- and post-execute hooks just log, and
     * onMessage collects the result through get().
     */
    private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... param) {

            // Only the first argument is used as the URL.
            return downloadBitmap(param[0]);

        }

        @Override
        protected void onPreExecute() {

            Log.i("Async-Example", "onPreExecute Called");

        }

        @Override
        protected void onPostExecute(Bitmap result) {

            Log.i("Async-Example", "onPostExecute Called");
        }

        private Bitmap downloadBitmap(String url) {

            HttpURLConnection connection = null;
            try {

                URL bannerUrl = new URL(url);
                connection = (HttpURLConnection) bannerUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which the caller treats the
                // same as a failed download.
                return BitmapFactory.decodeStream(input);

            } catch (IOException e) {

                e.printStackTrace();
            } finally {

                // Closes the response stream and releases the socket, on success or failure.
                if (connection != null) {
                    connection.disconnect();
                }
            }


            // Reached after an IOException, including a malformed URL, which is a subclass of it.
            return null;
        }

    }


}
