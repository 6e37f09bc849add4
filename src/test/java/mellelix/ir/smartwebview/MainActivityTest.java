package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import CrouseAlborz.ir.R;

/** The app's jobs, through MainActivity as Robolectric starts it; the app's clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mellelix.ir.smartwebview")
public class MainActivityTest {

    static final long DAY = 24L * 60 * 60 * 1000;
    static final String HOME = "https://example.com/";
    final Context context = RuntimeEnvironment.getApplication();
    long created;

    @Before
    public void insideTheTrial() {
        created = Long.parseLong(context.getString(R.string.creation_date));
        SystemClock.setCurrentTimeMillis(created + DAY / 2);
    }

    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startLoadsHomeWithFabItemsSplashAndTrialBanner() {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));

        assertEquals(HOME, shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(shadowOf(main.webView).getLastAdditionalHttpHeaders().containsKey("Referer"));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < main.fabMenu.getChildCount(); i++) {
            if (main.fabMenu.getChildAt(i) instanceof FloatingActionButton) {
                titles.add(((FloatingActionButton) main.fabMenu.getChildAt(i)).getTitle());
            }
        }
        List<String> expected = new ArrayList<>();
        for (FabItem item : FabItemLoader.load(context)) expected.add(item.getTitle());
        assertEquals(7, expected.size());
        assertTrue(titles.containsAll(expected));
        assertEquals(context.getString(R.string.expire_message, 30),
                ((TextView) main.findViewById(R.id.expire_textview)).getText().toString());
        assertTrue(context.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainActivity.notificationChannelId) != null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.msw_welcome).getVisibility()); // the splash
        idle(3);
        assertEquals(View.GONE, main.findViewById(R.id.msw_welcome).getVisibility());
        assertEquals(View.VISIBLE, main.webView.getVisibility());
    }

    void locationIs(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, location);
    }

    @Test
    public void openedByAnIntentLoadsItsUrlAndRefusesDeviceFiles() {
        Intent extra = new Intent().putExtra("url", "https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(start(extra).webView).getLastLoadedUrl());
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("app://example.com/p"));
        assertEquals("http://example.com/p", shadowOf(start(app).webView).getLastLoadedUrl());
        Intent apps = new Intent(Intent.ACTION_VIEW, Uri.parse("apps://example.com/p"));
        assertEquals("https://example.com/p", shadowOf(start(apps).webView).getLastLoadedUrl());
        Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///data/data/CrouseAlborz.ir/secret"));
        assertEquals(HOME, shadowOf(start(file).webView).getLastLoadedUrl());
        Intent escape = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///android_asset/../secret"));
        assertEquals(HOME, shadowOf(start(escape).webView).getLastLoadedUrl());
        Intent asset = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///android_asset/error.html"));
        assertEquals("file:///android_asset/error.html", shadowOf(start(asset).webView).getLastLoadedUrl());
    }

    @Test
    public void noLocationNotifiesLocFailOnTheAppsChannel() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = context.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        start(new Intent(Intent.ACTION_MAIN));

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(MainActivity.notificationChannelId, notification.getChannelId());
        assertEquals(context.getString(R.string.loc_fail), shadowOf(notification).getContentTitle());
    }

    @Test
    public void locationIsTakenAgainSixtySecondsAfterStart() {
        start(new Intent(Intent.ACTION_MAIN)); // no permission yet: no location
        locationIs(35.7, 51.4);
        idle(59);
        assertFalse(CookieManager.getInstance().getCookie(HOME).contains("lat="));
        idle(2);
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("lat=35.7"));
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("long=51.4"));
    }

    @Test
    public void uploadSendsEveryChosenFileBackToThePage() {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        List<Uri[]> received = new ArrayList<>();
        shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, received::add, null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri first = Uri.parse("content://files/1"), second = Uri.parse("content://files/2");
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{first, second}, received.get(0));
    }
}
