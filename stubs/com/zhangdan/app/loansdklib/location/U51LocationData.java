// Stand-in for the U51 loan SDK (com.zhangdan.app.loansdklib): one location fix as the app reports it.
package com.zhangdan.app.loansdklib.location;

public class U51LocationData {

    private String province;
    private String city;
    private double longitude;
    private double latitude;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
