/*
 * Robolectric tests of MainActivity and GCMIntentService. The activity is started from the
 * launcher intent, and its push registration shows up as a started service. Registration replies
 * and push messages are fed straight to the intent service. Messages meant for the game are read
 * back from the "Unity" log tag. The tests use the activity's public calls and lifecycle, then
 * check Robolectric shadows: started services and activities, posted notifications, permission
 * requests and dialogs. setUp clears the static activity fields so that each test starts with no
 * current activity.
 */
package com.alnolia.wordroyale;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Both statics can keep an activity from an earlier test, and clearing them makes each
        // launch start fresh.
        UnityPlayer.currentActivity = null;
        MainActivity.mActivity = null;
    }

    /**
     * Starts MainActivity from the manifest's launcher intent, as Android does, with the link as
     * intent data when one is given; setup() runs create, start and resume and makes the activity
     * visible.
     */
    private ActivityController<MainActivity> launch(String link) {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchMakesPlayerStartsRegistrationAndReadsLaunchLink() {
        MainActivity activity = launch("wordroyale://room?id=7").get();

        // UnityPlayer's constructor records the activity that made it.
        assertSame(activity, UnityPlayer.currentActivity);
        // Launching starts a GCM REGISTER request aimed at the gsf package; GCMRegistrar.register
        // joins sender ids with commas, so a single id arrives unchanged.
        Intent request = shadowOf(application).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals(CommonUtilities.SENDER_ID, request.getStringExtra("sender"));
        // geturl returns the launch link exactly as given.
        assertEquals("wordroyale://room?id=7", activity.geturl());
    }

    @Test
    public void registrationReplyReachesUnityAndIsUsedOnNextLaunch() {
        MainActivity first = launch(null).get();
        Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "abc");
        // This intent plays the push service's reply. handleIntent runs the service on the test
        // thread, and GCMBaseIntentService stores the id before calling onRegistered.
        Robolectric.buildIntentService(GCMIntentService.class, reply).create().handleIntent();

        assertEquals("abc", first.getPushToken());
        assertEquals(Arrays.asList("GameController.SetPushToken(abc)"), unityMessages());

        // Clearing the started services lets the next check see only what the second launch
        // starts.
        shadowOf(application).clearStartedServices();
        MainActivity second = launch(null).get();
        // With an id already stored, launch sends no new REGISTER; it reads the stored token and
        // messages Unity again.
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals("abc", second.getPushToken());
        assertEquals(2, unityMessages().size());
    }

    /**
     * Plays an incoming push: payload is the text, action is the link a tap opens, and
     * bigpictureurl is the image to fetch; the test expects the notification under id 50.
     */
    private Notification receivePush(String bigPictureUrl) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "Your turn!")
                .putExtra("action", "wordroyale://game?id=3")
                .putExtra("bigpictureurl", bigPictureUrl);
        // handleIntent is synchronous, so any picture download has finished before the
        // notification is read.
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
        NotificationManager manager = (NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(50);
    }

    @Test
    public void pushMessageWithPictureShowsBigPicture() throws Exception {
        // The path is relative, so these tests must run from the project root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system choose a free port, which getAddress() reads back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        try {
            Notification notification = receivePush("http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");

            // A downloaded picture gives the big-picture template, with title and text still set.
            assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("Word Royale", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Your turn!", notification.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pushMessageWithUnreachablePictureFallsBackToText() throws Exception {
        // Binding a socket and then closing it yields a port that nothing listens on, so the
        // download fails and the text template is used.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Notification notification = receivePush("http://127.0.0.1:" + closedPort + "/picture.png");

        assertEquals("android.app.Notification$BigTextStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Word Royale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your turn!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your turn!", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        // A tap opens MainActivity with the push's action as the intent data.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Uri.parse("wordroyale://game?id=3"), tap.getData());

        // Without the SMALL_ICON meta-data the application icon must be used, since Android
        // refuses a notification with no small icon.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove(CommonUtilities.SMALL_ICON);
        notification = receivePush("http://127.0.0.1:" + closedPort + "/picture.png");
        assertEquals(application.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void newIntentAddsStringExtrasToLinkAndKeepsItWithoutData() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();

        // String extras are appended to the link as query parameters, but the int extra count is
        // not.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wordroyale://room?id=7"))
                .putExtra("from", "push").putExtra("count", 3));
        assertEquals("wordroyale://room?id=7&from=push", activity.geturl());

        // An intent without data leaves the stored link as it was, extras included.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("from", "other"));
        assertEquals("wordroyale://room?id=7&from=push", activity.geturl());

        activity.removeurl();
        assertNull(activity.geturl());
    }

    @Test
    public void shareOnWhatsAppNeedsTheApp() {
        MainActivity activity = launch(null).get();
        // checkActivities(true) makes it fail to start an activity that nothing resolves, so
        // without WhatsApp the share reports error.
        shadowOf(application).checkActivities(true);
        assertEquals("error", activity.shareOnWatsApp("Join me", "wordroyale://room?id=7"));

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType declares a checked exception; a malformed type would make the setup invalid,
        // so it fails the test at once.
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        // A WhatsApp activity that accepts text/plain ACTION_SEND is registered so the share can
        // resolve.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);

        assertEquals("success", activity.shareOnWatsApp("Join me", "wordroyale://room?id=7"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The message and the link are sent as one text, joined by a newline.
        assertEquals("Join me\nwordroyale://room?id=7", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionsAreRequestedAndResultsReachUnity() {
        MainActivity activity = launch(null).get();
        // Robolectric grants no dangerous permission until it is told to.
        assertFalse(activity.isPermissionGranted(Manifest.permission.GET_ACCOUNTS));

        activity.askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Unity receives permission:result as a single argument.
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(" + Manifest.permission.WRITE_EXTERNAL_STORAGE + ":true)"),
                unityMessages());

        // isPermissionGranted reads the grant state, which Robolectric changes only through
        // grantPermissions.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void getAccountsRationaleAsksOnOkAndRefusesOnCancel() {
        MainActivity activity = launch(null).get();
        // With a rationale due, asking for GET_ACCOUNTS first shows a dialog instead of requesting
        // at once.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);

        activity.askForPermission(Manifest.permission.GET_ACCOUNTS);
        // A dialog button click reaches its listener through a posted message, so the looper is
        // idled before checking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel requests nothing and reports false to Unity.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(" + Manifest.permission.GET_ACCOUNTS + ":false)"),
                unityMessages());

        activity.askForPermission(Manifest.permission.GET_ACCOUNTS);
        // OK goes on to the system request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void getAccountsWithoutRationaleIsRequestedAndCancelledResultSendsFalse() {
        MainActivity activity = launch(null).get();

        activity.askForPermission(Manifest.permission.GET_ACCOUNTS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);

        // Empty arrays are how Android reports an interrupted request, and the test expects false
        // for it.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(" + Manifest.permission.GET_ACCOUNTS + ":false)"),
                unityMessages());
    }

    @Test
    public void activityResultsReachTheirOwnListenerOnce() throws Exception {
        MainActivity activity = launch(null).get();
        List<String> received = new ArrayList<>();

        // Request codes are handed out in order: the first listener gets 1000 and the intent
        // sender after it gets 1001.
        activity.startActivityForResult(new Intent("pick.word"), (resultCode, intent) -> received.add("word:" + resultCode));
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        PendingIntent sender = PendingIntent.getActivity(application, 0, new Intent("buy.coins"), PendingIntent.FLAG_IMMUTABLE);
        activity.startIntentSenderForResult(sender.getIntentSender(), null, 0, 0, 0,
                (resultCode, intent) -> received.add("coins:" + resultCode));
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Results arrive out of order, twice for 1001 and once for the unknown code 7; each
        // listener runs once, and the repeat and the unknown code are dropped.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        activity.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("coins:" + Activity.RESULT_OK, "word:" + Activity.RESULT_CANCELED), received);
    }

    @Test
    public void focusHidesSystemBarsAfter100Milliseconds() {
        MainActivity activity = launch(null).get();
        View decor = activity.getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Delayed work runs only when Robolectric's looper is idled for that time: nothing is
        // hidden at 99 ms, and all four flags are set at 100 ms.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, decor.getSystemUiVisibility() & immersive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }
}
