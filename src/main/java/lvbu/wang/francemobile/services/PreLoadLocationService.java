/*
 * Started service that gets one location fix and saves it, then stops itself. onCreate starts a
 * thread that asks AMapLocationUtil for a fix. On success the latitude and longitude are saved as
 * strings under TEMP_AMAP_LOCATION_LAT and TEMP_AMAP_LOCATION_LON. On success or error, the
 * location client is torn down and the service stops.
 */
package lvbu.wang.francemobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;

import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.utils.AMapLocationUtil;
import lvbu.wang.francemobile.utils.HawkUtil;

public class PreLoadLocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        new Thread(() -> AMapLocationUtil.getInstance().startLocation(App.getInstance(), new AMapLocationUtil.OnLocationListener() {
            @Override
            public void onLocationStart() {

            }

            @Override
            public void onLocationSuccess(AMapLocation location) {
                L.e("定位成功：" + location.getProvince());
                L.e(HawkUtil.put("TEMP_AMAP_LOCATION_LAT", location.getLatitude() + ""));
                L.e(HawkUtil.put("TEMP_AMAP_LOCATION_LON", location.getLongitude() + ""));
                // The client is destroyed before the service stops, so no further location
                // callbacks arrive.
                AMapLocationUtil.getInstance().stopLocation();
                stopSelf();
            }

            @Override
            public void onLocationError(int errorCode, String errorInfo) {
                L.e("定位失败" + errorCode + "----" + errorInfo);
                AMapLocationUtil.getInstance().stopLocation();
                stopSelf();
            }
        })).start();


    }
}
