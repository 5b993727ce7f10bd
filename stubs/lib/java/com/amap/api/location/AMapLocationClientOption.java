// Replacement for the AMap location library (not served by any registry): the options the app sets.
// AMapLocationClient uses once-only, interval, timeout, mock and cache; GPS-first, mode and purpose are
// accepted only (this replacement always asks both the GPS and the network provider).
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {Hight_Accuracy}

    public enum AMapLocationPurpose {SignIn}

    private boolean onceLocation;
    private long interval = 2000;
    private long httpTimeOut = 30000;
    private boolean mockEnable;
    private boolean locationCacheEnable = true;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Here: how long to wait for the first fix before reporting ERROR_CODE_TIMEOUT. */
    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
        return this;
    }

    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose locationPurpose) {
        return this;
    }

    boolean isOnceLocation() {
        return onceLocation;
    }

    long getInterval() {
        return interval;
    }

    long getHttpTimeOut() {
        return httpTimeOut;
    }

    boolean isMockEnable() {
        return mockEnable;
    }

    boolean isLocationCacheEnable() {
        return locationCacheEnable;
    }
}
