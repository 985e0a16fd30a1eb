/*
 * Device stand-in for Robolectric runs: the phone's location service. Robolectric's LocationManager
 * answers getLastKnownLocation(null) with null; Android refuses a null provider with an
 * IllegalArgumentException, as this shadow of LocationManager (registered for every run in
 * robolectric.properties) does. getBestProvider(criteria, true) gives null when location is off.
 */
package device;

import android.location.Location;
import android.location.LocationManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LocationService extends ShadowLocationManager {

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
        if (provider == null) {
            throw new IllegalArgumentException("invalid null provider");
        }
        return super.getLastKnownLocation(provider);
    }
}
