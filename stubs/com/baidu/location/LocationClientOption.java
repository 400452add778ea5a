// Stand-in for the Baidu location SDK (com.baidu.location): what a location client is asked for.
// Only openGps and isNeedAddress change what this stand-in does; the other settings are accepted
// and have no effect here (one fix per request, coordinates as the device gives them).
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    boolean isNeedAddress;
    boolean openGps;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String type) {
    }

    public void setScanSpan(int span) {
    }

    public void setIsNeedAddress(boolean need) {
        isNeedAddress = need;
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
