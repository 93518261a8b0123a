/*
 * Static location helpers. Two of them start FetchAddressIntentService with a ResultReceiver plus
 * either a Location or an address string, so the service's answer comes back through that
 * receiver. Others compute map geometry: a mainland-China check delegated to RegionChecker, a
 * WGS-84 to GCJ-02 offset transform, and a square bounding box around a point. toBaiduLatLng
 * drives com.baidu.mapapi classes by reflection, so the SDK is needed only at runtime.
 */
package com.ralvovo.utils;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralvovo.dragon.service.FetchAddressIntentService;

import com.google.maps.android.SphericalUtil;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class LocationUtils {
    public static void startFetchAddressFromLocation(Activity activity, ResultReceiver receiver, Location location){
        Intent intent = new Intent(activity, FetchAddressIntentService.class);
        intent.putExtra("RECEIVER", receiver);
        intent.putExtra("LOCATION_DATA_EXTRA", location);
        activity.startService(intent);
    }

    /**
     * Returns the negation of RegionChecker.isInMainlandChina for the unchanged input coordinates.
     */
    public static boolean isOutsideChina(double latitude, double longitude){
        double wgLat = latitude;
        double wgLon = longitude;
        LatLng locLatLng = new LatLng(wgLat, wgLon);
        return !RegionChecker.isInMainlandChina(locLatLng);
    }

    /**
     * x is the longitude offset from 105 degrees and y is the latitude offset from 35 degrees, as
     * wgs84ToGcj02 passes them. The result is a polynomial plus sine terms, not yet in degrees.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    private static final double PI = 3.14159265358979324;
    private static final double EE = 0.00669342162296594323;
    private static final double a = 6378245.0;
    public static LatLng wgs84ToGcj02(double wgLat, double wgLon){
        // Both offset polynomials take the same shifted inputs: longitude minus 105 and latitude
        // minus 35.
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLng(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * PI;
        double magic = sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = sqrt(magic);
        // Scales the raw offsets into degrees with the curvature terms derived from a and EE at
        // the input latitude. The results are then added to the input coordinates.
        dLat = (dLat * 180.0) / ((a * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (a / sqrtMagic * cos(radLat) * PI);
        double mgLat = wgLat + dLat;
        double mgLon = wgLon + dLon;

        return new LatLng(mgLat, mgLon);

    }

    public static void startFetchAddressFromName(Activity activity, ResultReceiver receiver, String address){
        Intent intent = new Intent(activity, FetchAddressIntentService.class);
        intent.putExtra("RECEIVER", receiver);
        intent.putExtra("ADDRESS_DATA_EXTRA", address);
        activity.startService(intent);
    }



    public static LatLngBounds getBoundsAround(LatLng center, double meterInterval){
        // Moving by meterInterval times the square root of 2 along the southwest (225) and
        // northeast (45) bearings puts each corner about meterInterval south or west, or north or
        // east, of the centre. For example, 100 m gives a 141.4 m diagonal and a box roughly 200 m
        // on a side.
        LatLng southwest = SphericalUtil.computeOffset(center, meterInterval* Math.sqrt(2), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, meterInterval* Math.sqrt(2), 45);
        return new LatLngBounds(southwest, northeast);
    }

    public static Object toBaiduLatLng(double latitude, double longitude) {
        try {
            Class ll = Class.forName("com.baidu.mapapi.model.LatLng");
            // Any failure along this chain is logged and turns into a null result, including
            // absent classes or a changed method signature.
            Object latlng = ll.getConstructor(new Class[]{double.class, double.class}).newInstance(new Object[]{Double.valueOf(latitude), Double.valueOf(longitude)});

            Class c = Class.forName("com.baidu.mapapi.utils.CoordinateConverter");
            Object converter = c.getConstructor().newInstance();

            Class coordType = Class.forName("com.baidu.mapapi.utils.CoordinateConverter$CoordType");
            Object ct = Enum.valueOf(coordType, "GPS");
            // The converter is told the source is GPS coordinates before the point is set and
            // convert runs. The return value is whatever convert produces, typed as Object.
            c.getMethod("from", new Class[]{coordType}).invoke(converter, new Object[]{ct});
            c.getMethod("coord", new Class[]{ll}).invoke(converter, new Object[]{latlng});

            return c.getMethod("convert", new Class[0]).invoke(converter, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
