/*
 * Wraps one AMap location client behind a lazily created singleton that makes one-shot location
 * requests and hands the results to a single OnLocationListener. It also computes straight-line
 * distances between coordinates. startLocation tears down any previous client, builds a new one
 * with this object as its listener, and starts it. onLocationChanged then sends each result, by
 * its error code, to the listener's success or error method. stopLocation destroys the client, and
 * the next startLocation builds a fresh one.
 */
package lvbu.wang.francemobile.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import lvbu.wang.francemobile.ping.utils.L;

public class AMapLocationUtil implements AMapLocationListener {
    private static AMapLocationUtil instance;

    public static AMapLocationUtil getInstance() {
        if (null == instance) {
            instance = new AMapLocationUtil();
        }
        return instance;
    }

    public interface OnLocationListener {
        void onLocationStart();

        void onLocationSuccess(AMapLocation aMapLocation);

        void onLocationError(int errorCode, String errorInfo);
    }

    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    private OnLocationListener mOnLocationListener = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption mLocationOption = null;

    //构造函数
    private AMapLocationUtil() {
    }

    //开始定位
    public void startLocation(Context ctx, OnLocationListener listener) {
        if (null == ctx) return;
        // stopLocation destroys and nulls the client, so the check below always passes and every
        // call creates a new client; only the option object is reused.
        stopLocation();
        mOnLocationListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(ctx);
            mLocationClient.setLocationListener(this);
        }
        // Built once and reused: a single fix, not GPS first, high-accuracy mode, a 10 s network
        // timeout, mock locations allowed and the cache off.
        if (mLocationOption == null) {
            mLocationOption = new AMapLocationClientOption();
            mLocationOption.setOnceLocation(true);//true：只定位一次
            mLocationOption.setGpsFirst(false);
            mLocationOption.setInterval(5 * 1000);//连续定时间隔
            mLocationOption.setHttpTimeOut(10 * 1000);//超时
            mLocationOption.setMockEnable(true);//虚拟定位
            mLocationOption.setLocationCacheEnable(false);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        }
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
        System.out.println("开始定位：");
        // The listener is told of the start after the client's startLocation returns, not when a
        // fix begins.
        if (mOnLocationListener != null) {
            mOnLocationListener.onLocationStart();
        }
    }

    //停止定位
    public void stopLocation() {
        // Does nothing when no client exists; mOnLocationListener is not cleared, so a later
        // result still reaches it.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
            System.out.println("定位暂停");
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Results that arrive before any listener was set are dropped.
        if (mOnLocationListener == null) return;
        // Error code 0 means a valid fix; any other code goes to onLocationError with the SDK's
        // message.
        if (location.getErrorCode() == 0) {
            L.e("定位成功：" + location.getAddress());
            System.out.println("定位成功：" + location.getAddress() + "----" + location.getLongitude() + "-----" + location.getLatitude());
            mOnLocationListener.onLocationSuccess(location);
        } else {
            System.out.println("高德定位失败：" + location.getErrorCode() + "--" + location.getErrorInfo());
            mOnLocationListener.onLocationError(location.getErrorCode(), location.getErrorInfo());
        }
    }

    /**
     * 根据经纬度，计算两点间的直线距离，单位：m
     */
    public static float calculateLineDistance(double currentLng, double currentLat, double storeLng, double storeLat) {
        // If any coordinate fails EmptyUtil.isNotEmpty, the method logs and returns 0.
        if (EmptyUtil.isNotEmpty(currentLat) && EmptyUtil.isNotEmpty(currentLng) && EmptyUtil.isNotEmpty(storeLng) && EmptyUtil.isNotEmpty(storeLat)) {
            double EARTH_RADIUS = 6371000.7899272;
            // 0.01745329251994329 is pi/180, which turns degrees into radians.
            double radLat1 = currentLat * 0.01745329251994329;
            double radLng1 = currentLng * 0.01745329251994329;
            double radLat2 = storeLat * 0.01745329251994329;
            double radLng2 = storeLng * 0.01745329251994329;
            double d;
            try {
                double s1 = Math.sin(radLat1);
                double s2 = Math.sin(radLng1);
                double c1 = Math.cos(radLat1);
                double c2 = Math.cos(radLng1);
                double s3 = Math.sin(radLat2);
                double s4 = Math.sin(radLng2);
                double c3 = Math.cos(radLat2);
                double c4 = Math.cos(radLng2);
                // Each point becomes a unit vector on the sphere: (cos lat cos lng, cos lat sin
                // lng, sin lat).
                double[] ds1 = new double[3];
                double[] ds2 = new double[3];
                ds1[0] = c1 * c2;
                ds1[1] = c1 * s2;
                ds1[2] = s1;
                ds2[0] = c3 * c4;
                ds2[1] = c3 * s4;
                ds2[2] = s3;
                // c is the straight chord between the two vectors, and asin(c/2) is half the
                // central angle, so doubling it and multiplying by the radius gives the arc
                // length. E.g. two equator points 1 degree apart: c ≈ 0.017453, asin ≈ 0.0087266,
                // times 2 times 6371000.79 ≈ 111195 m.
                d = Math.asin(Math.sqrt(
                        (ds1[0] - ds2[0]) * (ds1[0] - ds2[0]) +
                                (ds1[1] - ds2[1]) * (ds1[1] - ds2[1]) +
                                (ds1[2] - ds2[2]) * (ds1[2] - ds2[2])
                ) / 2);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Any math error gives 0 instead of being thrown.
                return 0.0f;
            }
            return (float) (d * 2 * EARTH_RADIUS);
        } else {
            System.out.println("非法坐标值");
        }
        return 0;
    }
}
