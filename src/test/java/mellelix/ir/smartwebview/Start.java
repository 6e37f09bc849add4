/*
 * Runs the app once under Robolectric and prints what the screen holds, for a look at the app from
 * the command line. An optional url system property becomes a VIEW intent; otherwise a launcher
 * intent is used. If the expiry check finished MainActivity, the DisableActivity it started is
 * built and printed instead, and the loaded URL and menu titles are left out.
 */
package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as a phone would, on the real date, and prints its screen:
 * mvn -B -q test -Dtest=Start [-Durl=app://example.com/page]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // An empty or missing property both mean a plain launcher start.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the splash
        Activity shown = main;
        if (main.isFinishing()) {
            // MainActivityTest.started pops the DisableActivity intent from the queue, skipping
            // any permission requests before it.
            shown = Robolectric.buildActivity(DisableActivity.class, MainActivityTest.started(main)).setup().get();
        }
        System.out.println("Activity: " + shown.getClass().getSimpleName());
        if (shown.getActionBar() != null) {
            // The title gets a hidden mark when the action bar exists but is not showing.
            System.out.println("Action bar: " + shown.getActionBar().getTitle()
                    + (shown.getActionBar().isShowing() ? "" : " (hidden)"));
        }
        // Printing starts at the content root, so the window decor and the action bar are not part
        // of the tree.
        print(shown.findViewById(android.R.id.content), "  ");
        if (shown == main) {
            System.out.println("Loaded URL: " + shadowOf(main.webView).getLastLoadedUrl());
            // Lists the menu titles in child order, skipping children that are not buttons and
            // buttons with no title.
            StringBuilder titles = new StringBuilder("FAB menu:");
            for (int i = 0; i < main.fabMenu.getChildCount(); i++) {
                if (main.fabMenu.getChildAt(i) instanceof FloatingActionButton) {
                    String title = ((FloatingActionButton) main.fabMenu.getChildAt(i)).getTitle();
                    if (title != null) titles.append(" [").append(title).append(']');
                }
            }
            System.out.println(titles);
        }
    }

    /**
     * Prints a depth-first tree of visible views, two spaces deeper per level; an invisible or
     * gone view hides its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id print no # part; getResourceEntryName gives the id's short name
        // without package or type.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Anonymous classes have an empty simple name, so their superclass's name is printed
        // instead.
        String name = view.getClass().getSimpleName().isEmpty() ? view.getClass().getSuperclass().getSimpleName() : view.getClass().getSimpleName();
        System.out.println(indent + name + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
