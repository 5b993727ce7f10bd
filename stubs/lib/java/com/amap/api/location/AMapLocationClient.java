// Replacement for the AMap location library (not served by any registry): the members this app calls,
// over Android's LocationManager (GPS and network providers). Results reach the listener on the main
// thread, whatever thread started the client.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private volatile boolean started;
    private boolean gotFix;

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A mock fix is silently dropped while mock locations are disabled, so the listener
            // gets nothing for it, or later a timeout; the AMap library instead reports such a fix
            // to the listener with an error code.
            if (!started || (!option.isMockEnable() && location.isFromMockProvider())) return;
            gotFix = true;
            handler.removeCallbacks(timeout);
            if (option.isOnceLocation()) stopLocation();
            deliver(new AMapLocation(location));
        }

        // Abstract before API 30.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = () -> {
        if (!started || gotFix) return;
        if (option.isOnceLocation()) stopLocation();
        deliver(new AMapLocation(AMapLocation.ERROR_CODE_TIMEOUT, "no fix within " + option.getHttpTimeOut() + " ms"));
    };

    /** Asks every enabled provider; once-only stops at the first fix, otherwise fixes follow each interval. */
    public void startLocation() {
        stopLocation();
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager != null && locationManager.isProviderEnabled(provider)) providers.add(provider);
        }
        if (providers.isEmpty()) {
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_NO_PROVIDER, "location services are off"));
            return;
        }
        started = true;
        gotFix = false;
        try {
            if (option.isLocationCacheEnable()) {
                for (String provider : providers) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        fixListener.onLocationChanged(last);
                        break;
                    }
                }
                if (!started) return;
            }
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0, fixListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopLocation();
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_NO_PERMISSION, "no location permission"));
            return;
        }
        if (!gotFix) handler.postDelayed(timeout, option.getHttpTimeOut());
    }

    public void stopLocation() {
        if (!started) return;
        started = false;
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(fixListener);
    }

    /** A destroyed client reports nothing more. */
    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(AMapLocation location) {
        handler.post(() -> {
            if (listener != null) listener.onLocationChanged(location);
        });
    }
}
