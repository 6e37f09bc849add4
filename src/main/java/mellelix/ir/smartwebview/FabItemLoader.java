/*
 * Builds the floating menu's item list from one JSON array in the app assets, one FabItem per
 * element, in array order. A read or parse failure is logged, and the call still returns whatever
 * items were built before it, so callers always get a list, possibly empty, and never null.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads the floating action menu's items from assets/fab_items.json. */
public class FabItemLoader {

    static final String FILE = "fab_items.json";

    public static List<FabItem> load(Context context) {
        List<FabItem> items = new ArrayList<>();
        try (InputStream in = context.getAssets().open(FILE)) {
            // The top level must be an array, or nothing is added; an element that is not an
            // object throws inside the loop and keeps only the items before it.
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // The JSON key icon becomes the item's icon type.
                items.add(new FabItem(o.optString("title"), o.optString("icon"),
                        o.optString("action"), o.optString("value")));
            }
        } catch (IOException | JSONException e) {
            Log.e("FabItemLoader", "Cannot read " + FILE, e);
        }
        return items;
    }
}
