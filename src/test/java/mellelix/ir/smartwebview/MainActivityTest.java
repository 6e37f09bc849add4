package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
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
}
