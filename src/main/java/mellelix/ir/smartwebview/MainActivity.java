/*
 * Hosts one WebView that shows a configured home URL and sets it up from string resources read in
 * onCreate: feature flags, splash screen, expiry banner, floating action buttons and desktop mode.
 * Every navigation goes through AppWebViewClient into handleUrlLoading. That method either lets
 * the WebView load the page or turns custom prefixes such as refresh:, share:, rate:, offloc: and
 * fcm: into intents, reloads or cookies. onCreate sets the static flags, homeUrl, homeHost and
 * currentUrl before anything can navigate, so it must run first. Location and the messaging token
 * reach the site as cookies or query parameters. File uploads open a chooser whose result
 * onActivityResult hands back to the WebView.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import CrouseAlborz.ir.R;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class MainActivity extends Activity{

    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Becomes true after the first onPageFinished. Because it is static, it stays true for later
     * instances of the activity in the same process.
     */
    static boolean pageLoaded = false;
    /**
     * Feature switches parsed from string resources in onCreate. They are static, so each new
     * instance overwrites the values the previous one set.
     */
    static boolean javaScriptEnabled, fileUploadEnabled, cameraUploadEnabled, onlyCameraEnabled;
    static boolean multipleFilesEnabled, zoomEnabled;
    static boolean progressBarEnabled, externalUrlEnabled;
    static boolean offlineEnabled, locationEnabled, ratingsEnabled;
    static boolean multiWindowEnabled, downloadEnabled, toolbarEnabled;
    /**
     * Whether a toast asks for the second back press; onCreate replaces this default from
     * display_exit.
     */
    static boolean exitToastEnabled = true;
    ProgressBar progressBar;
    /**
     * Controls the circle spinner that handleUrlLoading shows and onPageFinished hides; onCreate
     * turns it on only when display_circle_progress reads true in any letter case.
     */
    private boolean circleProgressEnabled = true;
    /**
     * False while a splash screen is up; onPageFinished sets it back to true.
     */
    boolean pageReady = true;
    WebView webView; Context activityContext;
    public static String homeHost, notificationChannelId = "1"; NotificationManager notificationManager;
    FloatingActionsMenu fabMenu;
    /**
     * Last token delivered by the messaging library; it stays null until the asynchronous getToken
     * succeeds.
     */
    public String fcmToken;
    /**
     * lastBackPressTime holds the time of the last back press that did not exit and anchors the
     * 1000 ms double-press window. homeUrl is the configured start page in lowercase.
     */
    private static long lastBackPressTime = 0; private static String homeUrl;
    public static int getVersionCode()
    {
        return 1;
    }

    static {
        getVersionCode();
    }

    /**
     * Pending WebView callback for the file chooser on Lollipop and later. It must be answered
     * exactly once: onActivityResult answers it, and onShowFileChooser answers any stale one.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera output location as a file: URI, used as the upload result when the chooser returns no
     * data.
     */
    private String photoPath;
    /**
     * errorCount limits how often the error page is shown. currentUrl is the target of the latest
     * intercepted navigation and is what loadHome reloads.
     */
    int errorCount = 0; private boolean pageStarted; private String currentUrl;
    /**
     * uploadCallback is the single-URI callback used before Lollipop. hasPermission(2) refreshes
     * writeRationaleShown, and writePermissionAsked turns true after the first storage request
     * made for a download.
     */
    private ValueCallback<Uri> uploadCallback; private boolean writeRationaleShown = false, writePermissionAsked = false;
    /**
     * Scroll offsets keyed by page URL. They are recorded before leaving a page whose URL ends in
     * /ads/, and onProgressChanged reapplies them when that URL loads again.
     */
    HashMap<String, Integer> scrollPositions = new HashMap<>();
    /**
     * language picks which bundled error page onReceivedError shows.
     */
    String language = "fa"; Notification notification;
    /**
     * Decides whether saveFcmToken stores the token as a cookie; onCreate sets it false in offline
     * mode or when the home page is a file URL.
     */
    Boolean cookieEnabled = TRUE;

    public MainActivity() {
        // Created but never used
        new SecureRandom();
    }

    /**
     * Treats a non-empty cache directory as a sign that pages were cached earlier;
     * handleUrlLoading uses this to let an offline navigation proceed.
     */
    private boolean hasAppCache() {


        File appCacheDir = getApplicationContext().getCacheDir();
        return appCacheDir.exists() //Try this first - the appCacheDir may not have been created
                && appCacheDir.listFiles().length > 0;  //Then do some heuristic to make sure that the file
        //cache is okay (more files = more pre-cached resources = loaded offline readiness
    }
    /**
     * Waits 300 ms before scrolling so the loading page has time to grow tall enough for the saved
     * offset.
     */
    private void scrollWebViewTo(final int scrollPosition, final WebView wv)
    {
        final int delay = 300; //milliseconds

        wv.postDelayed(new Runnable(){
            public void run(){
                wv.scrollTo(0, scrollPosition);
            }
        }, delay);
    }
    /**
     * Success listener of getToken in fetchFcmToken, so it runs some time after that call; a null
     * token changes nothing. The cookie is set for homeUrl, so the site receives FCM_TOKEN=<token>
     * with its later requests.
     */
    private void saveFcmToken(final String token) {
        if (token != null) {
            this.fcmToken = token; // Save token in global object
            if (cookieEnabled) {
                CookieManager cookieManager = CookieManager.getInstance(); // Get cookie manager instance
                cookieManager.setAcceptCookie(true); // Enable cookies in cookie manager instance
                cookieManager.setCookie(homeUrl, "FCM_TOKEN=" + fcmToken); // Bake FCM token in cookie
                Log.d("FCM_BAKED", "YES"); // Debug message: FCM token baked in cookie
            }
            Log.d("REQ_FCM_TOKEN", fcmToken); // Debug message: FCM token has been requested
        }
    }
    /**
     * Copies the installed package file from sourceDir to ExtractedApk/<app_name>.apk under the
     * external cache directory and offers it in a share chooser. From Nougat on the file is
     * exposed through the FileProvider authority <package>.provider, because a plain file URI may
     * not leave the app on those releases. An IOException only prints the stack trace, and nothing
     * is shared.
     */
    private void shareApk() {
        String sourceApkPath = this.getApplicationContext().getApplicationInfo().sourceDir;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        File sourceFile = new File(sourceApkPath);
        try {
            // The directory must either exist already or be created by mkdirs; otherwise the
            // method returns without sharing.
            File dir = new File(getExternalCacheDir() + "/" + "ExtractedApk");
            //noinspection ResultOfMethodCallIgnored
            if (!(dir.isDirectory() || dir.mkdirs())) return;
            File f = new File(dir.getPath() + "/" + getResources().getString(R.string.app_name) + ".apk");
            //noinspection ResultOfMethodCallIgnored
            if (!(f.exists() || f.createNewFile())) return;
            try (InputStream in = new FileInputStream(sourceFile);
                 OutputStream out = new FileOutputStream(f)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; each pass writes
                // only the len bytes actually read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            System.out.println("File copied.");

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        this, activityContext.getPackageName() + ".provider", f);
            } else {
                uri = Uri.fromFile(f);
            }
            //share apk
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * startExternal hands the URL to whatever app handles ACTION_VIEW. Otherwise the WebView loads
     * it with a Referer header set to the page currently shown. An expanded FAB menu is collapsed
     * first so it does not cover the new page.
     */
    void loadPage(String url, Boolean startExternal) {
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        }
        if (startExternal) { // External intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", webView.getUrl()); // Add referer to url
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Called from the 60-second delayed task set up in onCreate; it only refreshes location
     * cookies through updateLocation.
     */
    public void onLocationTimeout() {
        updateLocation();
    }

    private static boolean isDeviceFileUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        return path == null || !path.startsWith("/android_asset/") || path.contains("..");
    }

    /**
     * Creates an empty .jpg in the public Pictures directory for the camera app to write into;
     * createTempFile adds generated digits after the prefix, so repeated calls get distinct files.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());

        String imageFileName = "file_" + timeStamp + "_";

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile( imageFileName, ".jpg", storageDir);

    }
    /**
     * Returning false lets the WebView load the URL itself; true means this method handled or
     * blocked it. Connectivity is tested first, so no custom prefix is acted on while offline.
     * Offline, the user gets a toast when offline mode is off; with offline mode on, the load
     * proceeds only if the cache directory has files. Online, custom prefixes are matched in
     * order. After that, URLs on the home host, or any URL when external opening is off, stay in
     * the WebView, and the rest go to outside apps.
     */
    public boolean handleUrlLoading(WebView view, String url) {

        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        }

        // The spinner shown here is hidden again in onPageFinished.
        if (circleProgressEnabled) { findViewById(R.id.circle_msw_progress).setVisibility(View.VISIBLE); }

        // Detect if the device is connected to the internet
        boolean isConnected = ConnectionDetector.isConnected(this);


        // Even with external opening off, links containing any of three fixed host substrings are
        // sent out of the app.
        boolean openExternal = externalUrlEnabled;
        if (!externalUrlEnabled) {
            if (url.contains("telegram.me") || url.contains("instagram.com") || url.contains("whatsapp.com")) {
                openExternal = TRUE;
            }
        }

        // Offline with offline mode off, the toast shows and the method falls through to return
        // true, so nothing loads. With offline mode on but an empty cache, it also returns true.
        if (!isConnected) {

            if (!offlineEnabled) {
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.check_connection),
                        Toast.LENGTH_SHORT).show();
            } else {
                //Check if app has been cached offline
                if (hasAppCache()) {
                    return FALSE;
                }
            }

        } else if (url.startsWith("refresh:")) {
            String refreshTarget = Uri.parse(url).toString();
            refreshTarget = refreshTarget.replace("refresh:","");

            if ( refreshTarget.matches("URL") ){
                currentUrl = homeUrl;
            } else {
                currentUrl = view.getUrl();
            }

            // loadHome loads the currentUrl chosen just above. Execution then reaches the final
            // return true, so the refresh: link itself never loads.
            loadHome();


        } else if (url.startsWith("tel:")) {

            // Escape phone link using an intent
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);

        } else if (url.startsWith("smsto:")) {

            // smsto: opens a messaging app with the number filled in, through ACTION_SENDTO.
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            startActivity(i);

        } else if (url.startsWith("rate:")) {

            // Rate this app
            final String app_rate_package_name = getPackageName();
            try {

                Intent rate_intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + app_rate_package_name));

                startActivity(rate_intent);

            } catch (ActivityNotFoundException e) {

                Intent rate_intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + app_rate_package_name));

                startActivity(rate_intent);
            }

        } else if (url.startsWith("share:")) {

            String sharedUrl = Uri.parse(url).toString();
            sharedUrl = sharedUrl.replace("share:","");

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, view.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, view.getTitle() + "\nVisit: " + sharedUrl);
            startActivity(Intent.createChooser(intent, getString(R.string.share_w_friends)));
            return true;


        }

        else if (url.startsWith("exit:")) {

            // exit: sends the user to the home screen; the activity moves to the background and is
            // not finished.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent); return true;

        } else if (url.startsWith("offloc:")) { // Offline location

            // offloc: reloads the home page with ?loc=lat,long from updateLocation, or ?loc=0,0
            // when no fix is available.
            String newLocUrl = homeUrl +"?loc="+ updateLocation();
            loadPage(newLocUrl, FALSE);
            Log.d("OFFLINE LOC REQ", newLocUrl);

        } else if (url.startsWith("fcm:")) { // Offline FCM token

            // fcm: sends the token already stored in fcmToken. The new request started by
            // fetchFcmToken finishes later, so before the first success the URL carries fcm=null.
            String fcmTokenUrl = homeUrl +"?fcm="+ fetchFcmToken();
            loadPage(fcmTokenUrl, FALSE);
            Log.d("OFFLINE_FCM_TOKEN", fcmTokenUrl);

        } else if (!openExternal || MainActivity.isSameHost(url, homeHost)) {

            if (url.startsWith("http") || url.startsWith("file:///") || url.startsWith("app")) {



                if (view.getUrl().endsWith("/ads/")) {
                    scrollPositions.put(view.getUrl(), view.getScrollY());
                }

                return FALSE;

            }
            // Other schemes are handed to the system
            try {
                // Other schemes in this branch, such as mailto:, go to whatever app handles them.
                // A missing handler is only logged, and the WebView still does not load the link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                Log.i(logTag, "shouldOverrideUrlLoading Exception:" + e);
            }

            return TRUE;

        } else {

            // Load external url
            loadPage(url, TRUE);
        }

        // Every handled case ends here with true so the WebView does not also load the link.
        return TRUE;

    }
    public static boolean isSameHost(String url, String oldHost)
    {
        boolean answer = false;
        if ((url == null) || (url.length() == 0)) {
            return answer;
        }

        URL aURL = null;
        try {
            aURL = new URL(url);

            if (aURL != null) {
                // Separate host name from the remaining portion of the URL, if any.
                String localHost = aURL.getHost();
                localHost = localHost.toLowerCase().replace("www.", "");

                if(localHost.equals(oldHost)){answer=TRUE;}

            }

        } catch (MalformedURLException e) {}

        return answer;
    }
    public static String extractHost(String url)
    {
        String answer;
        if ((url == null) || (url.length() == 0)) {
            return "";
        }
        if ( (!(url.startsWith("http"))) &&
                (!(url.startsWith("www"))) ) { return ""; };

        URL aURL = null;
        try {
            aURL = new URL(url);

            if (aURL != null) {
                // Separate host name from the remaining portion of the URL, if any.
                String localHost = aURL.getHost();
                localHost = localHost.toLowerCase().replace("www.", "");

                return localHost;

            } else {return "";}

        } catch (MalformedURLException e) {
            return "";
        }

    }

    /**
     * notification_type 1 reopens this activity, 2 opens the system location settings, and any
     * other value opens this app's details page; only types 1 and 2 get a title, text and icon.
     * notification_number is the notification id, so a second call with the same number replaces
     * the first.
     */
    public void showLocationNotification(int notification_type, int notification_number) {

        long when = System.currentTimeMillis();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent();
        @SuppressLint("ObsoleteSdkInt") PendingIntent contentIntent;
        if (notification_type == 1) {
            notificationIntent.setClass(this, MainActivity.class);
        } else if (notification_type == 2) {
            notificationIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        } else {
            notificationIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.setData(Uri.parse("package:" + getPackageName()));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); //No backstack
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); // Dont even show in recent stack
        }
        // CLEAR_TOP brings an existing instance of the target forward instead of stacking a new
        // one on it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Top level
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call update the same pending intent
        // instead of creating another. FLAG_IMMUTABLE is added only from Marshmallow, the release
        // that introduced it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Uses the channel created in onCreate; from Oreo on, a notification posted to a channel
        // that does not exist is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        if (notification_type == 1) {
            builder.setTicker(getString(R.string.app_name));
            builder.setContentTitle(getString(R.string.loc_fail));
            builder.setContentText(getString(R.string.loc_fail_text));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.loc_fail_more)));
            builder.setVibrate(new long[]{350, 350, 350, 350, 350});
            builder.setSmallIcon(R.mipmap.applogo);
        } else if (notification_type == 2) {
            builder.setTicker(getString(R.string.app_name));
            builder.setContentTitle(getString(R.string.loc_perm));
            builder.setContentText(getString(R.string.loc_perm_text));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.loc_perm_more)));
            builder.setVibrate(new long[]{350, 700, 350, 700, 350});
            builder.setSound(alarmSound);
            builder.setSmallIcon(R.mipmap.applogo);
        }
        builder.setOngoing(FALSE);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        builder.setWhen(when);
        builder.setContentIntent(contentIntent);
        notification = builder.build();
        notificationManager.notify(notification_number, notification);



    }

    /**
     * Yes finishes the activity and No only closes the dialog. Nothing is shown when context is
     * not an Activity or is already finishing, because showing a dialog on a closing window can
     * fail.
     */
    public void showConfirmDialog(Context context, String title,
                                  String message, boolean is_cancelable) {

        if ( context instanceof Activity && !((Activity) context).isFinishing() ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(is_cancelable);
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            MainActivity.this.finish();
                        }
                    }).setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();

        }
    }

    /**
     * Maps a code to one runtime permission: 1 is fine location, 2 is external storage write, 3 is
     * camera, and any other code returns false. Code 2 also records whether the system would show
     * a rationale, which the download listener uses to tell a lasting denial from a first request.
     */
    public boolean hasPermission(int perm_req) {

        boolean perm_status = FALSE;
        int can_access_loc, can_access_files, can_access_camera;

        switch (perm_req) {
            case 1:

                can_access_loc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (can_access_loc == PackageManager.PERMISSION_GRANTED)
                    perm_status = TRUE;

                break;

            case 2:

                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    writeRationaleShown=TRUE;
                }else{
                    writeRationaleShown=FALSE;
                }

                can_access_files = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (can_access_files == PackageManager.PERMISSION_GRANTED)
                    perm_status = true;

                break;

            case 3:
                can_access_camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                if (can_access_camera == PackageManager.PERMISSION_GRANTED)
                    perm_status = true;

                break;

        }

        return perm_status;
    }
    /**
     * Subscribes to the news topic and starts an asynchronous token request whose result reaches
     * saveFcmToken. The value returned is whatever an earlier request stored, so it is null on the
     * first call.
     */
    public String fetchFcmToken() {

        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::saveFcmToken);
        return fcmToken; // Return token
    }
    /**
     * Sets a desktop browser user-agent string plus wide viewport and overview mode, so sites
     * serve and fit their desktop layout. Passing false turns the two viewport options off but
     * leaves the user agent unchanged. The scrollbar settings apply either way.
     */
    public void applyDesktopMode(boolean toEnable, WebSettings webSettings) {

        if (toEnable) {
            // user agent
            String newUA = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";
            webSettings.setUserAgentString(newUA);
        }
        webSettings.setLoadWithOverviewMode(toEnable);
        webSettings.setUseWideViewPort(toEnable);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
    }
    /**
     * Reloads currentUrl when it is non-empty, otherwise homeUrl. currentUrl must not be null
     * here; onCreate sets it together with homeUrl.
     */
    public void loadHome() {

        String loadUrl = !currentUrl.equals("") ? currentUrl : homeUrl;
        loadPage(loadUrl, FALSE);
    }
    /**
     * Used by the expiry banner's support link: tel: opens the dialer, and anything else goes to
     * an outside app.
     */
    public void dialOrLoad(String url) {

        if (url.startsWith("tel:")) {

            // Escape phone link using an intent
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);

        } else {

            loadPage(url,TRUE);
        }

    }
    /**
     * The splash and main screens use different status bar colours; before Lollipop the call
     * changes nothing.
     */
    public void applyStatusBarColor(String screen) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (screen.equalsIgnoreCase("splash")) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.splash_status_bar));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }
    }
    /**
     * Asks only for what is missing: all three permissions when uploads and camera are both on and
     * neither storage write nor camera is granted, otherwise storage alone or camera alone. Every
     * request uses code 2, which onRequestPermissionsResult does not act on, and onShowFileChooser
     * opens the chooser without waiting for the answer.
     */
    public void requestUploadPermissions() {

        String[] UploadPermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        if (fileUploadEnabled && cameraUploadEnabled && !(hasPermission(2)) && !(hasPermission(3))) {

            ActivityCompat.requestPermissions(this, UploadPermissions,2);

        } else if (fileUploadEnabled && !(hasPermission(2))) {

            String[] UploadFilePermission = new String[]{

                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

            ActivityCompat.requestPermissions(this, UploadFilePermission, 2);

        } else if (cameraUploadEnabled && !(hasPermission(3))) {

            String[] UploadCameraPermission = new String[]{ Manifest.permission.CAMERA };
            ActivityCompat.requestPermissions(this, UploadCameraPermission,2);
        }
    }
    /**
     * Returns "lat,long" and, unless offline mode is on, stores lat and long cookies for homeUrl.
     * Returns "0,0" when location is off, when the permission is missing on Marshmallow or later,
     * or when the tracker has no fix; a reading of exactly 0,0 counts as no fix. When the tracker
     * cannot get location at all, notification type 1 is posted with id 1. Called on each page
     * start, on resume and for offloc: links.
     */
    public String updateLocation() {
        if (locationEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(1)) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                GpsTracker gps = new GpsTracker(MainActivity.this);
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();
                if (gps.canGetLocation()) {
                    if ( !((latitude == 0) && (longitude == 0)) ) {
                        // Bake our cookie
                        if (!offlineEnabled) {
                            cookieManager.setCookie(homeUrl, "lat="+ latitude);
                            cookieManager.setCookie(homeUrl, "long="+ longitude);
                        }
                        return  latitude +","+  longitude;
                    } else {
                        Log.w("New Updated Location:", "NULL");
                    }
                } else {
                    showLocationNotification(1, 1);
                    Log.w("New Updated Location:", "FAIL");
                }
            }
        }
        return "0,0";
    }
    /**
     * Routes every navigation through handleUrlLoading after recording its target in currentUrl,
     * shows the bundled error page on load errors and ends the loading spinner.
     */
    private class AppWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Refreshes location cookies at the start of every page load.
            updateLocation();
            pageStarted = false;

        }

        // Legacy
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Older WebView path. currentUrl is set before handleUrlLoading, which may overwrite
            // it for refresh: links.
            currentUrl = url;
            return handleUrlLoading(view, url);
        }

        // Modern
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Nougat and later call this overload instead; the handling is the same.
            currentUrl = request.getUrl().toString();
            return handleUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the first nine errors show the toast and error page. Nothing in this class
            // resets errorCount, so later failures show neither.
            errorCount++;
            if (errorCount < 10) {
                // Custom error message
                Toast.makeText(getApplicationContext(), getString(R.string.went_wrong) +" "+ description + errorCode, Toast.LENGTH_SHORT).show();
                // Display the custom error page
                if (language.equalsIgnoreCase("fa")) {
                    // A language of fa picks errorfa.html; any other value picks error.html.
                    loadPage("file:///android_asset/errorfa.html", FALSE);
                } else {
                    loadPage("file:///android_asset/error.html", FALSE);
                }
            }
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Pages with an invalid certificate are not loaded
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Marks the page ready after a splash, hides the spinner shown in handleUrlLoading and
            // records that a page has loaded.
            if (!pageReady) { pageReady = true; }
            if (circleProgressEnabled) { findViewById(R.id.circle_msw_progress).setVisibility(View.GONE); }
            pageLoaded = TRUE;
        }
    }

    /**
     * Receives the file chooser result started with request code 1. On Lollipop and later the
     * result is the single data URI, every clip item when multiple selection is on, or the camera
     * photo path when nothing else came back. A cancel gives null. The callback is answered and
     * then cleared, because the WebView opens no new chooser while one is outstanding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri [] results = null;
            if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) {

                if (filePathCallback == null) {
                    return;
                }

                // getData covers single picks and getClipData multiple picks. A camera capture
                // written to EXTRA_OUTPUT usually returns neither, which leads to the photoPath
                // branch.
                if (intent != null
                        && (intent.getData() != null || intent.getClipData() != null)) {

                    String dataString = intent.getDataString();

                    if (dataString != null) {

                        // Single file uploads
                        results = new Uri[]{Uri.parse(dataString)};

                    } else {
                        // Clip items are used only when multipleFilesEnabled is true; otherwise
                        // results stays null and the upload counts as cancelled.
                        if (multipleFilesEnabled && intent.getClipData() != null) {

                            int numFiles = intent.getClipData().getItemCount();
                            results = new Uri[numFiles];

                            for (int i = 0; i < numFiles; i++) {


                                // Multiple file uploads
                                results[i] = intent.getClipData().getItemAt(i).getUri();

                            }
                        }
                    }

                } else {
                    if (photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                }
            }

            filePathCallback.onReceiveValue(results);
            filePathCallback = null;

        } else {

            // Before Lollipop: a single URI, or null on cancel.
            if (requestCode == 1) {

                if (uploadCallback == null) { return; }

                Uri result = null;

                if (intent != null && resultCode == RESULT_OK) { result = intent.getData(); }
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
        }
    }
    /**
     * Reads all configuration from string resources, checks expiry, builds the FAB menu,
     * configures the WebView and its clients, loads the first URL and then runs the splash. The
     * order matters: homeUrl and currentUrl are set before anything can navigate, fabMenu is found
     * before loadPage collapses it, and the WebViewClient is attached before the first load.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        Log.w("READ_PERM = ", Manifest.permission.READ_EXTERNAL_STORAGE);
        Log.w("WRITE_PERM = ", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setContentView(R.layout.activity_main);



        ////////
        String display_circle_progress=getString(R.string.display_circle_progress);
        if(display_circle_progress.equalsIgnoreCase("true"))
            circleProgressEnabled=true;
        else
            circleProgressEnabled=false;
        ////////////  الگوی پاک کردن برنامه پس از تاریخ خاص ////////////


        long creation_date = Long.parseLong(getString(R.string.creation_date));
        // An expire_day of -1 turns expiry off and hides the banner. Otherwise the deadline is
        // creation_date in epoch milliseconds plus day_count days; for example, 30 days adds 30 *
        // 86,400,000 = 2,592,000,000 ms. The 24L makes the product a long, so large day counts do
        // not overflow int.
        RelativeLayout srlt = findViewById(R.id.expire_rl);
        int day_count = Integer.parseInt(getString(R.string.expire_day));
        if(day_count!=-1) {
            long current_time= System.currentTimeMillis();
            long expire_date = creation_date + day_count * 24L * 60 * 60 * 1000;
            // Past the deadline, DisableActivity replaces this one. finish only marks the activity
            // to close, so the rest of onCreate still runs.
            if (current_time > expire_date) {
                Intent intent = new Intent(MainActivity.this, DisableActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Integer division drops the partial day and +1 counts it; for example, 36 hours
                // left gives 1 + 1 = 2 days. The day length 86,400,000 still fits in an int.
                int remaining_days = (int)((expire_date - System.currentTimeMillis()) /(24 * 60 * 60 * 1000))+1;
                TextView textView = (TextView) findViewById(R.id.expire_textview);
                String new_text = String.format(getString(R.string.expire_message),remaining_days);
                textView.setText(new_text);
                // Tapping the banner calls or opens support_tel through dialOrLoad.
                srlt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialOrLoad(getString(R.string.support_tel));
                    }
                });
            }
        }else{
            srlt.setVisibility(View.GONE);
        }

        ///////////// ////////////


        language = getString(R.string.language);
        // Boolean.parseBoolean is true only for the text true in any case; any other value,
        // including a typo, turns the feature off.
        javaScriptEnabled = Boolean.parseBoolean(getString(R.string.ASWP_JSCRIPT));
        fileUploadEnabled = Boolean.parseBoolean(getString(R.string.ASWP_FUPLOAD));
        cameraUploadEnabled = Boolean.parseBoolean(getString(R.string.ASWP_CAMUPLOAD));
        onlyCameraEnabled = Boolean.parseBoolean(getString(R.string.ASWP_ONLYCAM));
        multipleFilesEnabled = Boolean.parseBoolean(getString(R.string.ASWP_MULFILE));
        locationEnabled = Boolean.parseBoolean(getString(R.string.ASWP_LOCATION));
        ratingsEnabled = Boolean.parseBoolean(getString(R.string.ASWP_RATINGS));
        progressBarEnabled = Boolean.parseBoolean(getString(R.string.ASWP_PBAR));
        zoomEnabled = Boolean.parseBoolean(getString(R.string.ASWP_ZOOM));
        @SuppressWarnings("unused")
        boolean SFormEnabled = Boolean.parseBoolean(getString(R.string.ASWP_SFORM));
        @SuppressWarnings("unused")
        boolean PullFeshEnabled = Boolean.parseBoolean(getString(R.string.ASWP_PULLFRESH));
        offlineEnabled = Boolean.parseBoolean(getString(R.string.ASWP_OFFLINE));
        externalUrlEnabled = Boolean.parseBoolean(getString(R.string.ASWP_EXTURL));
        multiWindowEnabled = Boolean.parseBoolean(getString(R.string.ASWP_MultiWin));
        toolbarEnabled = Boolean.parseBoolean(getString(R.string.ASWV_Toolbar));
        downloadEnabled = Boolean.parseBoolean(getString(R.string.ASWV_Download));

        // The action bar may be absent depending on the theme, hence the null checks.
        if (!toolbarEnabled) {
            if(getActionBar() != null){
                getActionBar().hide();
            }
        }else{
            if(getActionBar() != null){
                getActionBar().show();
            }
        }
        // Starts the token request early; its result arrives later and reads cookieEnabled and
        // homeUrl only at that point.
        fetchFcmToken();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// The user-visible name of the channel.
        CharSequence name = getString(R.string.notification_channel_name);
// The user-visible description of the channel.
        String description = getString(R.string.notification_channel_desc);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Channels exist only from Oreo on. Importance, light and vibration are fixed once the
        // channel exists on a device, so later code changes do not alter an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);


            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Put homepage (URL) in a string variable
        currentUrl =homeUrl = getString(R.string.ASWV_URL).toLowerCase();


        String display_banner=getString(R.string.display_banner);

        // extract homeUrl domain
        homeHost = extractHost(homeUrl);

        // Because the window starts at creation, a back press within the first second already
        // counts as the second press of a pair.
        lastBackPressTime = System.currentTimeMillis();
        NovinApp.initialize();
        activityContext = this;
        fabMenu =  findViewById(R.id.multiple_actions);
        // One mini button per loaded item. The icon comes from the item's icon type, and an
        // unknown type leaves it without one. The click action comes from the item's action and
        // value.
        for (FabItem item : FabItemLoader.load(this)) {
            FloatingActionButton fabi = new FloatingActionButton(this);
            fabi.setSize(FloatingActionButton.SIZE_MINI);
            fabi.setTitle(item.getTitle());
            fabi.setColorNormalResId(R.color.white);
            fabi.setColorPressedResId(R.color.white_pressed);
            String type = item.getIconType();
            if (type.equalsIgnoreCase("share")) {
                fabi.setIcon(R.drawable.ic_share_black_24dp);

            } else if (type.equalsIgnoreCase("exit")) {
                fabi.setIcon(R.drawable.ic_exit_to_app_black_24dp);
            } else if (type.equalsIgnoreCase("contact_phone")) {
                fabi.setIcon(R.drawable.ic_contact_phone_black_24dp);
            } else if (type.equalsIgnoreCase("contact_mail")) {
                fabi.setIcon(R.drawable.ic_contact_mail_black_24dp);
            } else if (type.equalsIgnoreCase("person")) {
                fabi.setIcon(R.drawable.ic_person_black_24dp);

            } else if (type.equalsIgnoreCase("favorite")) {
                fabi.setIcon(R.drawable.ic_favorite_black_24dp);

            } else if (type.equalsIgnoreCase("home")) {
                fabi.setIcon(R.drawable.ic_home_black_24dp);

            } else if (type.equalsIgnoreCase("shopping")) {
                fabi.setIcon(R.drawable.ic_shopping_cart_black_24dp);
            }

            fabi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabMenu.collapse();

                    // Actions are share_apk, exit, url (where home_link stands for homeUrl), tel,
                    // sms and share. Unknown actions only collapse the menu. tel and sms go
                    // through handleUrlLoading, so they do nothing while offline.
                    String action = item.getAction();
                    if (action.equalsIgnoreCase("share_apk")) {
                        shareApk();
                    } else if (action.equalsIgnoreCase("exit")) {
                        finish();
                    } else if (action.equalsIgnoreCase("url")) {
                        String url = item.getValue();
                        if (url.equalsIgnoreCase("home_link")) {
                            loadPage(homeUrl, FALSE);
                        } else {
                            loadPage(url, FALSE);
                        }
                    } else if (action.equalsIgnoreCase("tel")) {
                        // Uri.encode escapes characters such as + and space so the number survives
                        // inside a URI; for example, "+1 555" becomes %2B1%20555.
                        String phone = Uri.encode(item.getValue());

                        handleUrlLoading(webView, "tel:" + phone);
                    } else if (action.equalsIgnoreCase("sms")) {
                        String phone = Uri.encode(item.getValue());
                        handleUrlLoading(webView, "smsto:" + phone);
                    } else if (action.equalsIgnoreCase("share")) {
                        String shareText = item.getValue();
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_w_friends)));
                    }
                }
            });

            fabi.setStrokeVisible(true);

            fabMenu.addButton(fabi);
        }

        // Only the text false hides the menu; any other value keeps it.
        if (getString(R.string.display_fab).equalsIgnoreCase("false")){
            fabMenu.setVisibility(View.GONE);
        }

        // progressBar stays null when the bar is off; onProgressChanged touches it only when
        // progressBarEnabled is true.
        if (progressBarEnabled) {
            progressBar = findViewById(R.id.msw_progress);
        } else {
            // hide progress bar
            findViewById(R.id.msw_progress).setVisibility(View.GONE);
        }

        TextView loadingTextView = findViewById(R.id.msw_loading_text);

        // When ratingsEnabled is true, a single task runs onLocationTimeout on the main thread
        // after 60,000 ms.
        final int DELAY = 60000;
        Handler delayLoc = new Handler(); // Handler runs on UI thread

        if (ratingsEnabled) {
            delayLoc.postDelayed(new Runnable() {
                public void run() {

                    onLocationTimeout();

                }
            }, DELAY);
        }

        // if GPS feature is enabled
        if (locationEnabled) {
            // Request user permission for location access
            if (!hasPermission(1)) {

                // Requests fine location up front with code 1; onRequestPermissionsResult
                // refreshes location once the user grants it.
                String[] LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this, LocationPermissions, 1);

            }
        }

        // First reading; while the permission is still pending it returns "0,0" and sets no
        // cookies.
        updateLocation();

        // saveFcmToken reads this value when the token arrives, not when fetchFcmToken was called.
        cookieEnabled = !offlineEnabled && !(homeUrl.startsWith("file:///"));

        webView = findViewById(R.id.msw_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Scrolling down collapses the FAB menu and slides it out by its own height; scrolling
            // up slides it back. A scroll with equal positions changes nothing.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY > oldScrollY) {
                        if (fabMenu.isExpanded()) {
                            fabMenu.collapse();
                        }
                        fabMenu.animate().translationY(fabMenu.getHeight()).setInterpolator(new LinearInterpolator()).start();
                    } else {
                        if (scrollY < oldScrollY) {
                            fabMenu.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();

                        }
                    }
                }
            });
        }
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(javaScriptEnabled);// Enable javascript

        // Offline mode keeps up to 5 * 1024 * 1024 = 5,242,880 bytes of application cache in the
        // app's cache directory, the same directory hasAppCache inspects. Without a connection at
        // start-up, cached copies are preferred over the network.
        if (offlineEnabled) { // cache enabled

            webSettings.setAppCacheMaxSize( 5 * 1024 * 1024 ); // 5MB
            webSettings.setAppCachePath( this.getApplicationContext().getCacheDir().getAbsolutePath() );
            webSettings.setAppCacheEnabled( true );
            webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );


            if (!ConnectionDetector.isConnected(this)) {
                // loading offline
                webSettings.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK );
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // Lets media start without a tap.
            webSettings.setMediaPlaybackRequiresUserGesture(FALSE);// Auto play media
        }

        // Enable zooming
        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works when zoom is enabled, but the on-screen zoom buttons are always hidden.
        webSettings.setDisplayZoomControls(FALSE);

        // Enable desktop mode
        if (getString(R.string.ASWV_Desktop_mode).toLowerCase().equals("true")) { applyDesktopMode(true, webSettings); }


        if (getString(R.string.display_exit).equalsIgnoreCase("true")) {
            exitToastEnabled = TRUE;
        } else {
            exitToastEnabled = FALSE;
        }

        // Enable GPS
        webSettings.setGeolocationEnabled(locationEnabled);

        // Enable file access
        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // Enable DOM storage
        webSettings.setDomStorageEnabled(true);

        // Download file on implementing DownloadListener
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, final String mimetype,
                                        long contentLength) {

                // With downloadEnabled off, only a message is shown. Without storage permission
                // the download does not start; permissions are requested instead. From the second
                // attempt on, if the system no longer shows a rationale, this listener is replaced
                // by one that opens every later download link in an outside app.
                if (downloadEnabled) {

                    // If we have storage permission
                    if (!hasPermission(2)) {

                        String[] write_perm_arr = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(MainActivity.this, write_perm_arr,2);

                        if(!writeRationaleShown && writePermissionAsked) {


                            // Permission was denied, load the external link instead
                            webView.setDownloadListener(new DownloadListener() {

                                @Override
                                public void onDownloadStart(String url, String userAgent,
                                                            String contentDisposition, String mimetype,
                                                            long contentLength) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    MainActivity.this.startActivity(i);
                                }
                            });

                        }
                        writePermissionAsked = true;

                    } else {

                        // Passing the WebView's cookies and user agent lets the download manager
                        // fetch files that need the same session. The file name is guessed from
                        // the URL, Content-Disposition and MIME type. The file goes to the public
                        // Downloads directory, and its notification stays after completion.
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(url));
                        request.setMimeType(mimetype);
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription(getString(R.string.dl_downloading));
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                URLUtil.guessFileName(url, contentDisposition, mimetype));
                        DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        dManager.enqueue(request);

                        Toast.makeText(getApplicationContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.ASWV_Download_Message), Toast.LENGTH_LONG).show();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // With multiple windows on, target=_blank links and window.open reach onCreateWindow
        // below.
        if (multiWindowEnabled) {
            webSettings.setSupportMultipleWindows(true);
        } else {
            webSettings.setSupportMultipleWindows(FALSE);
        }

        // Hide the vertical scrollbar
        webView.setVerticalScrollBarEnabled(false);

        // Attached before the first loadPage so navigations from the first page on pass through
        // handleUrlLoading.
        webView.setWebViewClient(new AppWebViewClient()); // Pass resource request to java
        // Load a previously saved url or main url
        Intent newintent = getIntent();
        String intentUrl;
        if (newintent != null) {

            if (newintent.hasExtra("url")) {

                intentUrl = newintent.getStringExtra("url");

            } else {

                Uri intentData = newintent.getData();
                if (intentData != null) {
                    if (intentData.getScheme().equalsIgnoreCase("app") || intentData.getScheme().equalsIgnoreCase("apps")){
                        String httpUrl = intentData.toString().replace("app://", "http://");
                        intentUrl=httpUrl.replace("apps://", "https://");
                    } else {
                        intentUrl= intentData.toString();
                    }
                } else {
                    intentUrl =  homeUrl;
                }
            }

        } else {

            intentUrl =  homeUrl;
        }

        // A null or empty target, or a file: URL outside the bundled assets that is not homeUrl
        // itself, falls back to homeUrl.
        if (intentUrl != null && !intentUrl.equals("")
                && (intentUrl.equals(homeUrl) || !isDeviceFileUrl(intentUrl))) {
            loadPage(intentUrl, FALSE);
        } else {
            loadPage(homeUrl, FALSE);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The link under the last touch opens in an outside app. Returning false tells the
                // WebView no new window was made, so the current page stays. With no link under
                // the touch, nothing happens.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data == null) { return false; }
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browserIntent);
                return false;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The bar fills with progress and drops back to empty at 100.
                if (progressBarEnabled) {
                    progressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        progressBar.setProgress(0);
                    }
                }
                // Runs on every progress step, so a saved offset is reapplied several times while
                // the page grows; each call scrolls 300 ms later.
                if (scrollPositions.containsKey(view.getUrl()))
                {
                    scrollWebViewTo(scrollPositions.get(view.getUrl()), view);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Android >= 6 FIX location permission issue
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // The site gets location only with the system permission. On Marshmallow and
                    // later a missing permission triggers a request, and the WebView's prompt
                    // stays unanswered. invoke(origin, true, false) grants this origin without
                    // remembering the decision.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(1)) {

                        String[] LocationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(MainActivity.this, LocationPermissions,1);

                    } else {

                        callback.invoke(origin, true, FALSE);
                    }
                } else {

                    // Android < 6
                    callback.invoke(origin, true, FALSE);
                }
            }

            //5.0+
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> newFilePathCallback, FileChooserParams fileChooserParams) {

                // Permissions are requested but not awaited; the chooser below opens at once.
                requestUploadPermissions();

                if (fileUploadEnabled) {
                    // An earlier unanswered callback gets null first so the WebView can release
                    // it.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }

                    filePathCallback = newFilePathCallback;
                    // Normal intent
                    Intent docIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    Intent camIntent = null;

                    // Camera capture image
                    if (cameraUploadEnabled) {

                        // The camera intent is kept only if a camera app exists and the target
                        // file could be created; otherwise the chooser offers documents only.
                        camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        if (camIntent.resolveActivity(getPackageManager()) != null) {

                            // Create file
                            File imageFile = null;
                            try {

                                imageFile = createImageFile();
                                camIntent.putExtra("PhotoPath", photoPath);

                            } catch (IOException ex) {

                                Log.e(logTag, "Image file creation failed", ex);
                            }

                            if (imageFile != null) {

                                // Stored with a file: prefix so Uri.parse in onActivityResult
                                // yields a file URI for the upload.
                                photoPath = "file:" + imageFile.getAbsolutePath();
                                // Camera writes the photo to this file
                                camIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                        ? FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", imageFile)
                                        : Uri.fromFile(imageFile));

                            } else {

                                camIntent = null;

                            }
                        }
                    }

                    // With onlyCameraEnabled, the document intent gets no openable category and no
                    // MIME filter; otherwise ASWV_F_TYPE sets the filter.
                    if (!onlyCameraEnabled) {

                        docIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        docIntent.setType(getString(R.string.ASWV_F_TYPE));

                        // Multi file
                        if (multipleFilesEnabled) {

                            docIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                    }

                    // Camera intent, if any
                    Intent[] extraIntents = camIntent != null ? new Intent[]{camIntent} : new Intent[0];

                    // Chooser intent
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

                    // The document picker is the main choice and the camera is an extra entry.
                    // onActivityResult checks for request code 1.
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, docIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

                    //noinspection deprecation
                    startActivityForResult(chooserIntent, 1);

                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.ASWV_Upload_Message), Toast.LENGTH_LONG).show();

                }

                // Returning true means this handler owns the callback and must answer it.
                return true;
            }
            // State of a fullscreen video: the view shown, the WebView callback to call when it
            // closes, and the orientation and UI flags to restore afterwards.
            private View customView;
            private CustomViewCallback customViewCallback;

            private int originalOrientation;
            private int originalSystemUiVisibility;

            @Override
            public Bitmap getDefaultVideoPoster() {

                // Without fullscreen video, returning null keeps the WebView's own poster.
                if (customView == null) { return null; }
                return BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.default_video_poster);
            }

            // Video
            @SuppressWarnings("deprecation")
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // A second request while one video is shown closes the current one instead.
                if (customView != null) { onHideCustomView(); return; }

                customView = view;
                originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();
                customViewCallback = callback;

                // Added to the decor view so it covers the whole window, including the action bar;
                // the UI flags then hide the status and navigation bars.
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;

                getWindow().getDecorView().setSystemUiVisibility(newVis);
            }

            @Override
            public void onHideCustomView() {

                // Undoes onShowCustomView and then tells the WebView, which resumes inline
                // playback.
                FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
                decorView.removeView(this.customView);
                this.customView = null;

                getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
                setRequestedOrientation(originalOrientation);
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        });
        // A splash_page of main with splash_type 1 or 2 shows a layout for 3000 ms. Type 3 loops a
        // bundled video and hides it after one video duration. Any other type shows the WebView at
        // once. loadPage has already run, so the page loads behind the splash.
        RelativeLayout welcomeLayout = findViewById(R.id.msw_welcome);
        String splash_page=getString(R.string.splash_page);
        if(splash_page.equalsIgnoreCase("main")) {
            String splash_type = getString(R.string.splash_type);
            if (splash_type.equals("1")) {


                // pageReady stays false until onPageFinished sets it back.
                pageReady = false;
                final View splashView = getLayoutInflater().inflate(R.layout.activity_splash, welcomeLayout, false);
                welcomeLayout.addView(splashView);

                findViewById(R.id.msw_loading_text).setVisibility(View.GONE);
                if(getActionBar()!=null)
                    getActionBar().hide();


                applyStatusBarColor("splash");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.msw_welcome).setVisibility(View.GONE);
                        findViewById(R.id.msw_view).setVisibility(View.VISIBLE);
                        applyStatusBarColor("main");
                    }
                }, 3000);
            } else if (splash_type.equals("2")) {


                pageReady = false;
                final View splashView = getLayoutInflater().inflate(R.layout.activity_splash1, welcomeLayout, false);
                welcomeLayout.addView(splashView);

                applyStatusBarColor("splash");
                if(getActionBar()!=null)
                    getActionBar().hide();


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.msw_welcome).setVisibility(View.GONE);
                        findViewById(R.id.msw_view).setVisibility(View.VISIBLE);
                        applyStatusBarColor("main");
                    }
                }, 3000);
            } else if (splash_type.equals("3")) {
                pageReady = false;

                final View splashView = getLayoutInflater().inflate(R.layout.activity_splash2, welcomeLayout, false);
                welcomeLayout.addView(splashView);
                final VideoView videoView = findViewById(R.id.splashVideoView);

                videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.welcome));


                applyStatusBarColor("splash");
                if(getActionBar()!=null)
                    getActionBar().hide();


                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Looping keeps the video playing if the delay outlasts one play.
                        mp.setLooping(true);
                        videoView.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.msw_welcome).setVisibility(View.GONE);
                                findViewById(R.id.msw_view).setVisibility(View.VISIBLE);
                                applyStatusBarColor("main");
                            }
                        }, mp.getDuration());
                    }
                });
            } else {

                findViewById(R.id.msw_welcome).setVisibility(View.GONE);
                findViewById(R.id.msw_view).setVisibility(View.VISIBLE);
                applyStatusBarColor("main");
            }

        }else{
            findViewById(R.id.msw_welcome).setVisibility(View.GONE);
            findViewById(R.id.msw_view).setVisibility(View.VISIBLE);
            applyStatusBarColor("main");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    /**
     * Consumes the back key in every case. For ordinary sites (is_spa false), unless exit_type is
     * allpage, back only moves back until the original URL equals homeUrl. Where exit is allowed,
     * a second press within 1000 ms shows the exit dialog or finishes; a first press shows a toast
     * and still goes back if it can. For single-page apps, the page's androidBack() is called, and
     * a result containing exit opens the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean notSpa = getResources().getString(R.string.is_spa).equalsIgnoreCase("false");
            if (notSpa) {

                // Going back starts a page load whose onPageFinished hides this spinner again.
                if (circleProgressEnabled && webView.canGoBack()) {findViewById(R.id.circle_msw_progress).setVisibility(View.VISIBLE);}
                boolean canExit = false;
                if (!getString(R.string.exit_type).equalsIgnoreCase("allpage")) {
                    Uri webUrl = Uri.parse(webView.getUrl());
                    String originalUrl = webView.getOriginalUrl();
                    if (!originalUrl.equalsIgnoreCase(homeUrl)) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    } else {
                        canExit = true;
                    }
                } else {
                    canExit = true;
                }

                if (canExit) {

                    // For example, presses at 10,000 ms and 10,600 ms exit because 10,000 + 1000 >
                    // 10,600, while a press at 11,200 ms only restarts the window.
                    if (lastBackPressTime + (1000) > System.currentTimeMillis()) {
                        final String dispaly_exit_dialog = getString(R.string.dispaly_exit_dialog);
                        if (dispaly_exit_dialog.equalsIgnoreCase("true")) {
                            showConfirmDialog(activityContext, getString(R.string.exit), getString(R.string.exit_text), true);
                        } else {
                            finish();
                        }
                    } else {
                        if (exitToastEnabled) {
                            Toast.makeText(this, getString(R.string.exit_text2), Toast.LENGTH_SHORT).show();
                        }
                        lastBackPressTime = System.currentTimeMillis();
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript returns the function's result as a JSON string, so a
                    // returned "exit" arrives with quotes, and contains still matches it.
                    webView.evaluateJavascript("javascript:androidBack();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                            if (value.toLowerCase().contains("exit")) {
                                showConfirmDialog(activityContext, getString(R.string.exit), getString(R.string.exit_text), true);
                            }
                        }
                    });

                } else {
                    webView.loadUrl("javascript:androidBack();");
                }
                // This double-press check also runs for single-page apps, whatever androidBack
                // returns.
                if (lastBackPressTime + (1000) > System.currentTimeMillis()) {
                    showConfirmDialog(activityContext, getString(R.string.exit), getString(R.string.exit_text), true);
                } else {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, getString(R.string.exit_text2), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home loads homeUrl, exit finishes, and share sends the package file through shareApk.
        switch (item.getItemId()) {

            case R.id.nav_home: {

                loadPage(homeUrl, FALSE);
                return TRUE;
            }

            case R.id.nav_exit: {

                finish();
                return TRUE;
            }
            case R.id.nav_share: {
                shareApk();
                return TRUE;
            }
            default:

                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only location, code 1, is acted on: a grant refreshes location cookies. Storage and
        // camera requests use code 2 and get no follow-up here.
        switch (requestCode) {

            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    updateLocation();
                }

                break;
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the WebView's history from the bundle filled in onSaveInstanceState. It runs
        // after onCreate, so webView already exists.
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        // From Marshmallow on, sets the label, icon and colour shown in the recent-apps list.
        // Location is then refreshed, for instance after the user returns from the location
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription
                    (getString(R.string.app_name), BitmapFactory.decodeResource(getResources(), R.mipmap.applogo), getColor(R.color.colorPrimary));

            setTaskDescription(taskDesc);
        }

        updateLocation();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list so onRestoreInstanceState can rebuild it.
        webView.saveState(outState);
    }



    /**
     * The system calls this only for changes the manifest declares as handled; the activity is
     * then not recreated, so the WebView keeps its page without any state restore.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }


}
