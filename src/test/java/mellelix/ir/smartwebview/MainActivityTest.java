/*
 * Drives MainActivity under Robolectric and checks its visible jobs: the start page, trial expiry,
 * link routing, the floating menu, uploads, downloads, location cookies, page errors, full-screen
 * video and saved state. Each test starts fresh activities through start, pokes them through the
 * WebView's recorded clients and Robolectric shadows, and reads back what was loaded, started,
 * toasted or notified. Two @Before steps run first: one sets the clock inside the trial counted
 * from the creation_date resource, the other empties FileProvider's root cache. Several tests flip
 * MainActivity's static switches after their activity has started.
 */
package mellelix.ir.smartwebview;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import CrouseAlborz.ir.R;

/** The app's jobs, through MainActivity as Robolectric starts it; the app's clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mellelix.ir.smartwebview")
public class MainActivityTest {

    /**
     * One day in milliseconds, the unit setCurrentTimeMillis takes: 24 * 60 * 60 * 1000 =
     * 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The address a plain start must load; tests compare loaded URLs and cookies against it, so it
     * has to match the app's configured home.
     */
    static final String HOME = "https://example.com/";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The creation_date resource as epoch milliseconds; every clock value a test sets is an offset
     * from it.
     */
    long created;

    @Before
    public void insideTheTrial() {
        // The resource must hold a plain decimal number, or parseLong throws and every test fails
        // before its body runs.
        created = Long.parseLong(context.getString(R.string.creation_date));
        // Half a day in, created + 43,200,000 ms, where the trial banner reads 30 days left.
        SystemClock.setCurrentTimeMillis(created + DAY / 2);
    }

    /** FileProvider keeps the storage roots that it read first; each test has its own folders. */
    @Before
    public void forgetEarlierTestsFolders() {
        // The field is private, so it is reached by name through reflection, and the cached map is
        // emptied in place rather than replaced.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Runs the full create, start and resume sequence for the given intent and returns the live
     * activity.
     */
    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity start() {
        // A launcher-style intent with no data and no extras, which the app answers with the home
        // page.
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every task posted within that many
        // seconds; the splash, the back key, the location timer and the scroll animations are all
        // waited out this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String loaded(MainActivity main) {
        // The shadow remembers the URL last passed to a load call, not where the page later
        // navigated.
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity main) {
        // The client MainActivity installed on its WebView; tests call its callbacks directly, as
        // the WebView would.
        return shadowOf(main.webView).getWebViewClient();
    }

    static WebChromeClient chrome(MainActivity main) {
        return shadowOf(main.webView).getWebChromeClient();
    }

    /** A link tapped in the page: true when the app takes it, false when the WebView loads it. */
    @SuppressWarnings("deprecation")
    static boolean tap(MainActivity main, String url) {
        // Calls the client directly, as the WebView would on a tap; nothing is loaded unless the
        // app itself calls a load method.
        return client(main).shouldOverrideUrlLoading(main.webView, url);
    }

    /** The latest activity started, past the permission requests that Robolectric records as activities. */
    static Intent started(Activity activity) {
        Intent intent;
        // Each call pops the oldest unread start from Robolectric's queue, so a test reads starts
        // in the order they happened and a read intent is gone; permission requests are skipped,
        // and null means nothing more was started.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** The intent that a chooser wraps. */
    static Intent chosen(Activity activity) {
        Intent chooser = started(activity);
        // Fails at once if the next start is not a chooser, instead of letting a null wrapped
        // intent reach the caller.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void grant(String... permissions) {
        // Grants on the shared application, so an activity that is already running sees the
        // permissions at its next check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static List<String> requested(Activity activity) {
        // Only the most recent request is seen; earlier requests in the same test are not.
        return Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Makes GpsTracker find the given fix: fine location granted, GPS enabled and a last known GPS
     * location set; the network provider keeps whatever state it had.
     */
    void locationIs(double latitude, double longitude) {
        grant(ACCESS_FINE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        // A GPS fix, which GpsTracker reads before the network one, so this fix wins.
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, location);
    }

    FloatingActionButton fabButton(MainActivity main, String title) {
        // Looks only at the menu's direct children and matches the exact title; a missing title
        // ends the test with an AssertionError rather than returning null.
        for (int i = 0; i < main.fabMenu.getChildCount(); i++) {
            View child = main.fabMenu.getChildAt(i);
            if (child instanceof FloatingActionButton && title.equals(((FloatingActionButton) child).getTitle())) {
                return (FloatingActionButton) child;
            }
        }
        throw new AssertionError("no FAB item " + title);
    }

    @Test
    public void startLoadsHomeWithFabItemsSplashAndTrialBanner() {
        MainActivity main = start();

        assertEquals(HOME, loaded(main));
        // Only the presence of a Referer header is checked, not its value.
        assertTrue(shadowOf(main.webView).getLastAdditionalHttpHeaders().containsKey("Referer"));
        // The test reads the same asset the activity reads, so seven is the item count of
        // fab_items.json; changing the asset means changing this number.
        List<FabItem> items = FabItemLoader.load(context);
        assertEquals(7, items.size());
        for (FabItem item : items) fabButton(main, item.getTitle()); // each item has its button
        // Half a day into the trial, expire_message is formatted with 30.
        assertEquals(context.getString(R.string.expire_message, 30),
                ((TextView) main.findViewById(R.id.expire_textview)).getText().toString());
        // The notification channel must exist right after start, under the static
        // notificationChannelId.
        assertNotNull(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainActivity.notificationChannelId));

        assertEquals(View.VISIBLE, main.findViewById(R.id.msw_welcome).getVisibility()); // the splash
        // After three seconds of looper time the splash is gone and the WebView is shown.
        idle(3);
        assertEquals(View.GONE, main.findViewById(R.id.msw_welcome).getVisibility());
        assertEquals(View.VISIBLE, main.webView.getVisibility());
    }

    @Test
    public void expiryCheckBannerBeforeItsEndDisabledScreenAfter() {
        // 29.5 days in: 29 * DAY + DAY / 2 = 2,548,800,000 ms after creation, where the banner
        // reads one day left.
        SystemClock.setCurrentTimeMillis(created + 29 * DAY + DAY / 2);
        MainActivity main = start();
        assertEquals(context.getString(R.string.expire_message, 1),
                ((TextView) main.findViewById(R.id.expire_textview)).getText().toString());
        // Tapping the banner dials: an ACTION_DIAL whose data string equals the support_tel
        // resource verbatim.
        main.findViewById(R.id.expire_rl).performClick();
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(context.getString(R.string.support_tel), dial.getDataString());

        // One millisecond past 30 days ends the trial: the activity finishes itself and starts
        // DisableActivity.
        SystemClock.setCurrentTimeMillis(created + 30 * DAY + 1);
        MainActivity expired = start();
        assertTrue(expired.isFinishing());
        Intent disable = started(expired);
        assertEquals(DisableActivity.class.getName(), disable.getComponent().getClassName());
        // The disable screen is built from the very intent MainActivity sent, so the intent's
        // target class is what starts and shows expired_message.
        DisableActivity screen = Robolectric.buildActivity(DisableActivity.class, disable).setup().get();
        assertEquals(context.getString(R.string.expired_message),
                ((TextView) screen.findViewById(R.id.disable_text)).getText().toString());
    }

    @Test
    public void openedByAnIntentLoadsItsUrlAndRefusesDeviceFiles() {
        // An extra named url sets the start address.
        Intent extra = new Intent().putExtra("url", "https://example.com/news");
        assertEquals("https://example.com/news", loaded(start(extra)));
        // The app scheme becomes http and apps becomes https, with host and path kept.
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("app://example.com/p"));
        assertEquals("http://example.com/p", loaded(start(app)));
        Intent apps = new Intent(Intent.ACTION_VIEW, Uri.parse("apps://example.com/p"));
        assertEquals("https://example.com/p", loaded(start(apps)));
        // A file URI outside the asset folder falls back to home, and so does one that climbs out
        // of it with two dots; only a file under android_asset loads as given.
        Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///data/data/CrouseAlborz.ir/secret"));
        assertEquals(HOME, loaded(start(file)));
        Intent escape = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///android_asset/../secret"));
        assertEquals(HOME, loaded(start(escape)));
        Intent asset = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///android_asset/error.html"));
        assertEquals("file:///android_asset/error.html", loaded(start(asset)));
    }

    @Test
    public void linkSchemesGoToTheirApps() {
        MainActivity main = start();
        // True means the app took the tap itself; each scheme below leaves one started intent,
        // read in order.
        assertTrue(tap(main, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, started(main).getAction());
        tap(main, "smsto:123");
        Intent sms = started(main);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:123", sms.getDataString());
        // rate: opens a market details URI carrying the app's own package id.
        tap(main, "rate:");
        assertEquals("market://details?id=CrouseAlborz.ir", started(main).getDataString());
        // share: sends a chooser whose text ends with a newline, Visit: and the shared address.
        tap(main, "share:https://example.com/a");
        Intent share = chosen(main);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nVisit: https://example.com/a"));
        // exit: starts the home screen.
        tap(main, "exit:");
        assertTrue(started(main).hasCategory(Intent.CATEGORY_HOME));
        // A link to another host is taken by the app and handed to the browser as ACTION_VIEW.
        assertTrue(tap(main, "https://other.org/page"));
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.org/page", browser.getDataString());
    }

    @Test
    public void linksOfTheHomeHostStayAndAppLinksLoadHome() {
        // Set before start, so the fix is there from the first moment.
        locationIs(35.7, 51.4);
        MainActivity main = start();
        // A www subdomain counts as the home host, so the WebView keeps the link.
        assertFalse(tap(main, "https://www.example.com/page"));
        // offloc: reloads home with the location appended as a loc query of latitude and
        // longitude: 35.7 and 51.4 give ?loc=35.7,51.4.
        tap(main, "offloc:");
        assertEquals(HOME + "?loc=35.7,51.4", loaded(main));
        // fcm: reloads home with the push token held in fcmToken as its query.
        tap(main, "fcm:");
        assertEquals(HOME + "?fcm=" + main.fcmToken, loaded(main));
        // Leaves home first, so that refresh:URL can be seen to load home and not the current
        // page.
        main.loadPage("https://example.com/a", false);
        tap(main, "refresh:URL");
        assertEquals(HOME, loaded(main));
        // None of these app links started another activity.
        assertNull(started(main));
    }

    @Test
    public void withExternalUrlsOffEveryLinkStaysButOtherSchemesAndMessengers() {
        MainActivity main = start();
        // The switch is static and read at tap time, since it is flipped after start; with it off,
        // foreign-host and asset links stay in the WebView while mail and messenger links still
        // leave the app.
        MainActivity.externalUrlEnabled = false;
        assertFalse(tap(main, "https://other.org/page"));
        assertFalse(tap(main, "file:///android_asset/error.html"));
        assertTrue(tap(main, "mailto:a@example.com"));
        assertEquals("mailto:a@example.com", started(main).getDataString());
        assertTrue(tap(main, "https://telegram.me/channel"));
        assertEquals("https://telegram.me/channel", started(main).getDataString());
    }

    @Test
    public void withoutConnectionALinkToastsCheckConnection() {
        MainActivity main = start();
        // Dropping the active network after start: the next link is consumed with a
        // check_connection toast and no activity is started.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(tap(main, "https://example.com/page"));
        assertEquals(context.getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
        assertNull(started(main));
    }

    @Test
    public void fabItemsRunTheirActionsAndCollapseTheMenu() {
        MainActivity main = start();
        // Expanded by hand, so that collapsing can be seen after an item's click.
        main.fabMenu.expand();
        fabButton(main, "Shop").performClick();
        assertFalse(main.fabMenu.isExpanded());
        // Shop's value is a site address, loaded in the WebView.
        assertEquals("https://example.com/shop/", loaded(main));
        fabButton(main, "Home").performClick();
        assertEquals(HOME, loaded(main));
        fabButton(main, "Call us").performClick();
        // Call us dials its value URI-encoded, so the leading plus arrives as %2B.
        assertEquals("tel:" + Uri.encode("+982100000000"), started(main).getDataString());
        fabButton(main, "Text us").performClick();
        assertEquals(Intent.ACTION_SENDTO, started(main).getAction());
        fabButton(main, "Tell a friend").performClick();
        // Tell a friend shares the value as plain text, without the Visit: suffix that the share:
        // link adds.
        assertEquals("https://example.com/", chosen(main).getStringExtra(Intent.EXTRA_TEXT));
        fabButton(main, "Exit").performClick();
        // Exit finishes the activity itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void scrollingDownHidesTheFabMenuAndUpShowsIt() {
        MainActivity main = start();
        main.fabMenu.expand();
        // Scrolling down 300 pixels collapses the menu and slides it out by its full height; idle
        // lets the translation animation end.
        main.webView.scrollTo(0, 300);
        idle(1);
        assertFalse(main.fabMenu.isExpanded());
        assertEquals(main.fabMenu.getHeight(), main.fabMenu.getTranslationY(), 0.1);
        // Scrolling back up, even to a non-zero position, brings the translation back to zero.
        main.webView.scrollTo(0, 100);
        idle(1);
        assertEquals(0, main.fabMenu.getTranslationY(), 0.1);
    }

    @Test
    public void optionsMenuHomeShareExit() {
        MainActivity main = start();
        // Leaves home first, so that the Home item's reload can be seen.
        main.loadPage("https://example.com/a", false);
        shadowOf(main).clickMenuItem(R.id.nav_home);
        assertEquals(HOME, loaded(main));

        // The menu's share sends a content URI from the app's provider authority, not a text link.
        shadowOf(main).clickMenuItem(R.id.nav_share);
        Uri stream = chosen(main).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("CrouseAlborz.ir.provider", stream.getAuthority());

        shadowOf(main).clickMenuItem(R.id.nav_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceToExit() {
        MainActivity main = start();
        // Two history entries let goBack run once, and the shadow then reports home as the current
        // URL.
        shadowOf(main.webView).pushEntryToHistory(HOME);
        shadowOf(main.webView).pushEntryToHistory("https://example.com/a"); // the user went on to a page
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
        assertEquals(HOME, main.webView.getUrl());

        // At home with no history left, the first back only toasts exit_text2 and opens no dialog;
        // the second opens the exit_text dialog.
        idle(2);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(context.getString(R.string.exit_text2), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.exit_text), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the exit; after one second of looper time the activity is
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void uploadOpensAChooserAsksPermissionsOrToastsWhenOff() {
        // A fake camera activity is registered so that an image-capture intent resolves and the
        // chooser can offer a photo option first.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a phone
        MainActivity main = start();
        List<Uri[]> received = new ArrayList<>();
        chrome(main).onShowFileChooser(main.webView, received::add, null);
        // Storage and camera permissions are asked for, but the chooser is started in the same
        // call without waiting for the answer.
        assertTrue(requested(main).containsAll(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(context.getString(R.string.fl_chooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The photo intent is the first initial intent, and it writes to a content URI rather than
        // a file path.
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        Intent documents = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Documents are picked by ACTION_GET_CONTENT with the ASWV_F_TYPE MIME type and several
        // files allowed.
        assertEquals(Intent.ACTION_GET_CONTENT, documents.getAction());
        assertEquals(context.getString(R.string.ASWV_F_TYPE), documents.getType());
        assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://files/1");
        // A single pick arrives as the result's data and reaches the page's callback as a
        // one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received.get(0));

        // With uploads switched off, the same call toasts ASWV_Upload_Message.
        MainActivity.fileUploadEnabled = false;
        chrome(main).onShowFileChooser(main.webView, received::add, null);
        assertEquals(context.getString(R.string.ASWV_Upload_Message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadSendsEveryChosenFileBackToThePage() {
        MainActivity main = start();
        List<Uri[]> received = new ArrayList<>();
        chrome(main).onShowFileChooser(main.webView, received::add, null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri first = Uri.parse("content://files/1"), second = Uri.parse("content://files/2");
        // Several picks arrive as ClipData with no data URI, and both come back in their clip
        // order.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{first, second}, received.get(0));
    }

    @Test
    public void downloadAsksPermissionThenEnqueuesOrToastsWhenOff() {
        MainActivity main = start();
        String url = "https://example.com/files/report.pdf";
        // Without storage permission the download only triggers a permission request, and nothing
        // is queued.
        shadowOf(main.webView).getDownloadListener().onDownloadStart(url, "UA", "", "application/pdf", 10);
        assertTrue(requested(main).contains(WRITE_EXTERNAL_STORAGE));
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        assertEquals(0, shadowOf(dm).getRequestCount());

        // Once granted, the same call queues one DownloadManager request and toasts
        // dl_downloading2.
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        shadowOf(main.webView).getDownloadListener().onDownloadStart(url, "UA", "", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(context.getString(R.string.dl_downloading2), ShadowToast.getTextOfLatestToast());

        // With downloads off, the count stays at one and ASWV_Download_Message is toasted.
        MainActivity.downloadEnabled = false;
        shadowOf(main.webView).getDownloadListener().onDownloadStart(url, "UA", "", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(context.getString(R.string.ASWV_Download_Message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationBecomesCookiesAndThePagePromptIsAnswered() {
        MainActivity main = start();
        // A plain start asks for fine location and nothing else.
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), requested(main));
        boolean[] allowed = {false};
        // Until the permission is granted, the page's geolocation prompt is denied.
        chrome(main).onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);

        locationIs(35.7, 51.4);
        // A grant result of 0, PERMISSION_GRANTED, makes the app read the fix and set lat and long
        // cookies on the home address.
        main.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        String cookies = CookieManager.getInstance().getCookie(HOME);
        assertTrue(cookies.contains("lat=35.7") && cookies.contains("long=51.4"));
        chrome(main).onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    @Test
    public void noLocationNotifiesLocFailOnTheAppsChannel() {
        grant(ACCESS_FINE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        // With both providers off no location can be read, and the app posts a loc_fail
        // notification on its own channel.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        start();

        // Takes the first notification, so loc_fail must be the earliest one posted during start.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(MainActivity.notificationChannelId, notification.getChannelId());
        assertEquals(context.getString(R.string.loc_fail), shadowOf(notification).getContentTitle());
    }

    @Test
    public void locationIsTakenAgainSixtySecondsAfterStart() {
        start(); // no permission yet: no location
        locationIs(35.7, 51.4);
        // 59 seconds after start there is still no lat cookie; by 61 seconds the timer has run and
        // read the newly granted fix.
        idle(59);
        assertFalse(CookieManager.getInstance().getCookie(HOME).contains("lat="));
        idle(2);
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("lat=35.7"));
    }

    @Test
    public void pushTokenIsBakedIntoACookie() {
        MainActivity main = start();
        // The token exists right after start and is written into an FCM_TOKEN cookie for the home
        // address.
        assertNotNull(main.fcmToken);
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("FCM_TOKEN=" + main.fcmToken));
    }

    @Test
    public void pageErrorsShowTheErrorPageAndBadCertificatesAreCancelled() {
        MainActivity main = start();
        // A first error loads the asset error page and toasts went_wrong, the description and then
        // the code with no space between: net::ERR_NAME_NOT_RESOLVED and -2 end in
        // net::ERR_NAME_NOT_RESOLVED-2.
        client(main).onReceivedError(main.webView, -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        assertEquals("file:///android_asset/errorfa.html", loaded(main));
        assertEquals(context.getString(R.string.went_wrong) + " net::ERR_NAME_NOT_RESOLVED-2",
                ShadowToast.getTextOfLatestToast());
        // Nine more errors make ten in all; loading home afterwards means that, if the next error
        // still loaded the error page, the check below would fail.
        for (int i = 1; i < 10; i++) client(main).onReceivedError(main.webView, -2, "again", HOME);
        main.loadPage(HOME, false);
        client(main).onReceivedError(main.webView, -2, "again", HOME);
        assertEquals(HOME, loaded(main)); // from the tenth error on, no more error pages

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SSL error passed is null, so the handler must be cancelled without the error being
        // read.
        client(main).onReceivedSslError(main.webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void progressShowsWhileLoadingAndAdsPagesKeepTheirScroll() {
        MainActivity main = start();
        ProgressBar bar = main.findViewById(R.id.msw_progress);
        // Progress under 100 shows on the bar, and 100 resets it to 0.
        chrome(main).onProgressChanged(main.webView, 40);
        assertEquals(40, bar.getProgress());
        chrome(main).onProgressChanged(main.webView, 100);
        assertEquals(0, bar.getProgress());
        View circle = main.findViewById(R.id.circle_msw_progress);
        // A finished page hides the circular spinner, and a tap on a home-host link shows it
        // again.
        client(main).onPageFinished(main.webView, HOME);
        assertEquals(View.GONE, circle.getVisibility());
        tap(main, "https://example.com/page");
        assertEquals(View.VISIBLE, circle.getVisibility());

        // On ads pages the scroll at a tap is kept: 250 at the tap, 0 afterwards, and after
        // progress and one second of idle the page is back at 250.
        main.loadPage("https://example.com/ads/", false);
        main.webView.scrollTo(0, 250);
        tap(main, "https://example.com/ads/item");
        main.webView.scrollTo(0, 0);
        chrome(main).onProgressChanged(main.webView, 50);
        idle(1);
        assertEquals(250, main.webView.getScrollY());
    }

    @Test
    public void fullScreenVideoCoversTheScreenAndHidingRestoresIt() {
        MainActivity main = start();
        View video = new View(main);
        boolean[] hidden = {false};
        // The video view is added straight to the window's decor view with immersive mode on;
        // hiding removes it, clears the flag and calls the callback.
        chrome(main).onShowCustomView(video, () -> hidden[0] = true);
        View decor = main.getWindow().getDecorView();
        assertSame(decor, video.getParent());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);
        chrome(main).onHideCustomView();
        assertNull(video.getParent());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE);
        assertTrue(hidden[0]);
    }

    @Test
    public void aNewWindowOpensInTheBrowser() {
        MainActivity main = start();
        // A new-window request reads its link from the hit test result, and an anchor link opens
        // in the browser.
        shadowOf(main.webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.org/w"));
        chrome(main).onCreateWindow(main.webView, false, true, null);
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.org/w", browser.getDataString());
        shadowOf(main.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // With no link under the hit test, the request is refused and nothing starts.
        assertFalse(chrome(main).onCreateWindow(main.webView, false, false, null));
        assertNull(started(main));
    }

    @Test
    public void webSettingsFollowTheSwitches() {
        MainActivity main = start();
        WebSettings settings = main.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.supportZoom());
        assertTrue(settings.supportMultipleWindows());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        // Wide viewport is off in normal mode; applyDesktopMode with true sets a user agent
        // mentioning Windows and turns it on.
        assertFalse(settings.getUseWideViewPort());
        main.applyDesktopMode(true, settings);
        assertTrue(settings.getUserAgentString().contains("Windows"));
        assertTrue(settings.getUseWideViewPort());
    }

    @Test
    public void stateIsSavedAndRestoredAndTheTaskIsDescribed() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The task description is read from a private Activity field by reflection; it must carry
        // the app label and the primary colour.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(controller.get(), "mTaskDescription");
        assertEquals(context.getString(R.string.app_name), task.getLabel());
        assertEquals(context.getColor(R.color.colorPrimary), task.getPrimaryColor());
        shadowOf(controller.get().webView).pushEntryToHistory(HOME);
        shadowOf(controller.get().webView).pushEntryToHistory("https://example.com/a");
        // recreate runs the save-and-restore cycle, and the restored WebView is back on the last
        // history page rather than home.
        controller.recreate();
        assertEquals("https://example.com/a", controller.get().webView.getUrl());
    }
}
