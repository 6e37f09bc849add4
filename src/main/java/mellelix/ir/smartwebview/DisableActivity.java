/*
 * Shows the screen of an expired app: a plain activity whose only work is to inflate its own
 * layout when created.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.os.Bundle;

import CrouseAlborz.ir.R;

/** The screen that the expiry check opens once the app has expired. */
public class DisableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable);
    }
}
