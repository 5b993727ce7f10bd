// Replacement for the AMap location library (not served by any registry): receives each fix or error,
// on the main thread.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
