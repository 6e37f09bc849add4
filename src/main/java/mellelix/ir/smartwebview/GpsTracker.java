/*
 * Takes a one-off snapshot of the device's last known location when constructed, trying the GPS
 * provider first and then the network provider. The getters only read that snapshot and never
 * refresh it, so a newer reading needs a new instance.
 */
package mellelix.ir.smartwebview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The device's last known location, from the enabled providers (GPS first, then the network). */
public class GpsTracker {

    private boolean canGetLocation;
    private Location location;

    @SuppressLint("MissingPermission") // the activity asks for the permission before it asks for a location
    public GpsTracker(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        // Order matters: a GPS fix, when present, wins, and the network provider is asked only
        // when GPS gave none.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (lm.isProviderEnabled(provider)) {
                // Set when any provider is enabled, even one with no last known fix, so
                // canGetLocation can be true while both coordinates read zero.
                canGetLocation = true;
                if (location == null) location = lm.getLastKnownLocation(provider);
            }
        }
    }

    public boolean canGetLocation() { return canGetLocation; }

    /**
     * With no fix, latitude and longitude both read 0.
     */
    public double getLatitude() { return location == null ? 0 : location.getLatitude(); }

    public double getLongitude() { return location == null ? 0 : location.getLongitude(); }
}
