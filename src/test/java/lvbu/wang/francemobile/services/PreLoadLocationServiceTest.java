/*
 * Tests PreLoadLocationService, which takes one location fix, writes its latitude and longitude as
 * strings to Hawk under TEMP_AMAP_LOCATION_LAT and TEMP_AMAP_LOCATION_LON, and stops itself. The
 * service asks for updates on its own thread. So start and asked poll until a location listener is
 * registered or the service has stopped itself, and only then push fixes through the
 * ShadowLocationManager. The tests cover a stored fix, a second service waiting for a fresh fix,
 * the distance helper, and a disabled location setting ending the service with nothing stored.
 */
package lvbu.wang.francemobile.services;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import lvbu.wang.francemobile.utils.AMapLocationUtil;
import lvbu.wang.francemobile.utils.HawkUtil;
import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreLoadLocationServiceTest {

    private final Application app = AndroidHost.app();
    private final AndroidHost host = new AndroidHost();
    /**
     * Shadow of the system LocationManager: it records registered listeners and delivers simulated
     * fixes to them.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    /** Starts the service as the splash does and waits for its thread to ask for a fix or give up. */
    private PreLoadLocationService start() throws InterruptedException {
        // follow() creates the started service; asked then waits for its thread.
        app.startService(new Intent(app, PreLoadLocationService.class));
        host.follow();
        return asked(host.service(PreLoadLocationService.class));
    }

    private PreLoadLocationService asked(PreLoadLocationService service) throws InterruptedException {
        // At most 1000 rounds of a 20 ms real sleep plus 10 ms of looper time, so roughly 20 s of
        // wall time. The loop leaves early once a listener appears or the service has stopped
        // itself. Either way the service is returned and the caller asserts which outcome
        // happened.
        for (int i = 0; i < 1000 && locations.getLocationUpdateListeners().isEmpty()
                && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            host.idle(10);
        }
        return service;
    }

    @Test
    public void oneFixIsStoredInHawkAndTheServiceStops() throws Exception {
        // Both location permissions are granted first. The fix is then stored as the same digits
        // that were given, and the listener is removed when the service stops.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreLoadLocationService service = start();
        locations.simulateLocation(fix(48.8566, 2.3522));
        host.idle(10);
        assertEquals("48.8566", HawkUtil.getString("TEMP_AMAP_LOCATION_LAT"));
        assertEquals("2.3522", HawkUtil.getString("TEMP_AMAP_LOCATION_LON"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aLaterStartWaitsForAFreshFixInsteadOfTakingTheLastOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        locations.simulateLocation(fix(48.8566, 2.3522));
        host.idle(10);
        // the next app start makes a new service, and with it a new location client
        PreLoadLocationService later = asked(Robolectric.buildService(PreLoadLocationService.class).create().get());
        locations.simulateLocation(fix(51.5072, -0.1276));
        host.idle(10);
        assertEquals("51.5072", HawkUtil.getString("TEMP_AMAP_LOCATION_LAT"));
        assertTrue(shadowOf(later).isStoppedBySelf());
    }

    @Test
    public void theDistanceBetweenTwoFixesIsTheGreatCircleOne() {
        // Paris to London, about 343.5 km
        assertEquals(343.5e3, AMapLocationUtil.calculateLineDistance(2.3522, 48.8566, -0.1276, 51.5072), 1e3);
    }

    /**
     * Builds a GPS-provider Location with only latitude and longitude set.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Test
    public void anErrorStopsTheServiceWithoutStoring() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location switched off, the service stops itself and both Hawk keys stay null.
        locations.setLocationEnabled(false);
        PreLoadLocationService service = start();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(HawkUtil.getString("TEMP_AMAP_LOCATION_LAT"));
        assertNull(HawkUtil.getString("TEMP_AMAP_LOCATION_LON"));
    }
}
