/*
 * Bridges InitializaU51LoanSDK's location interface to a single LocationClient. init stores the
 * application context and hands the SDK an adapter whose calls go to a lazily built, single-shot
 * client. Results come back through LocationListenerAdapter, which copies province, city and
 * coordinates into U51LocationData. init must run before any adapter call, because
 * getLocationClient builds the client from the stored context. The single instance comes from
 * getInstance.
 */
package androidnative.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zhangdan.app.loansdklib.api.sdkhelp.api.InitializaU51LoanSDK;
import com.zhangdan.app.loansdklib.location.U51LocationClient;
import com.zhangdan.app.loansdklib.location.U51LocationData;
import com.zhangdan.app.loansdklib.location.U51LocationResultListener;

import java.lang.ref.WeakReference;

public class LocationService {
    private static LocationService instance;
    /**
     * Created on first use by getLocationClient and reused for the life of this instance.
     */
    private LocationClient locationClient;
    /**
     * Holds the application context, so the long-lived singleton does not keep an Activity alive.
     */
    private Context context;

    /**
     * Each adapter call forwards to the shared LocationClient; registering wraps the SDK's
     * listener so it receives converted results.
     */
    private U51LocationClient u51Client = new U51LocationClient() {
        @Override
        public void start() {
            getLocationClient().start();
        }

        @Override
        public void stop() {
            getLocationClient().stop();
        }

        @Override
        public void requestLocation() {
            getLocationClient().requestLocation();
        }

        @Override
        public void registerLocationListener(U51LocationResultListener u51LocationResultListener) {
            getLocationClient().registerLocationListener(new LocationListenerAdapter(u51LocationResultListener));
        }
    };

    public static LocationService getInstance() {
        // 双重检查同步
        if (instance == null) {
            synchronized (LocationService.class) {
                // 再次检查
                if (instance == null) {
                    instance = new LocationService();
                }
            }
        }
        return instance;
    }

    /**
     * The context is stored before the SDK is initialised, so adapter calls made during
     * initLoanSDK already find it.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        InitializaU51LoanSDK.initLoanSDK(context, u51Client);
    }

    /**
     * Options are applied only when the client is first created; later calls return the same
     * client unchanged.
     */
    private LocationClient getLocationClient() {
        if (locationClient == null) {
            locationClient = new LocationClient(context);
            // 默认设置
            LocationClientOption option = new LocationClientOption();
            //设置定位模式，Locationmode.Hight_Accuracy:高精度，Locationmode.Battery_Saving:低功耗，LocationModu.Device_Sensors:仅使用设备
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            //返回的定位结果是百度经纬度
            option.setCoorType("bd09ll");
            //设置发起定位请求的间隔，int类型，单位ms
            //如果设置为0，则代表单次定位，即仅定位一次
            option.setScanSpan(0);
            //设置是否需要地址信息
            option.setIsNeedAddress(true);
            //设置是否需要返回位置语义化信息，可以在BDLocation.getLocationDescribe()中得到数据，ex:"在天安门附近"， 可以用作地址信息的补充
            option.setIsNeedLocationDescribe(true);
            //设置是否需要返回位置POI信息，可以在BDLocation.getPoiList()中得到数据
            option.setIsNeedLocationPoiList(true);
            option.setOpenGps(false);
            option.setLocationNotify(true);
            option.setIgnoreKillProcess(false);
            //设置是否收集CRASH信息
            option.SetIgnoreCacheException(false);
            option.setEnableSimulateGps(false);
            locationClient.setLocOption(option);
        }
        return locationClient;
    }

    /**
     * Holds the SDK listener weakly, so this adapter does not keep it alive; once the listener is
     * collected, later fixes are silently dropped.
     */
    private static class LocationListenerAdapter implements BDLocationListener {
        WeakReference<U51LocationResultListener> listenerRef;

        public LocationListenerAdapter(U51LocationResultListener u51LocationResultListener) {
            this.listenerRef = new WeakReference<U51LocationResultListener>(u51LocationResultListener);
        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Only province, city, longitude and latitude are copied; the address description and
            // POI list requested in the options are not passed on.
            if (bdLocation != null && listenerRef != null && listenerRef.get() != null) {
                U51LocationData u51LocationData = new U51LocationData();
                u51LocationData.setProvince(bdLocation.getProvince());
                u51LocationData.setCity(bdLocation.getCity());
                u51LocationData.setLongitude(bdLocation.getLongitude());
                u51LocationData.setLatitude(bdLocation.getLatitude());
                listenerRef.get().onReceiveLocation(u51LocationData);
            }
        }
    }
}
