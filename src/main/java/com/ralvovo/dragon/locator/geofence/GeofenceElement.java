/*
 * Holds one geofence: owner and sensor UIDs, an ID, a mode, a center Location, a name, an address
 * and a radius that defaults to 100. It travels between activities as a Parcelable, can be copied
 * field by field, and converts its center to and from the map library's LatLng type, reaching the
 * Baidu class by reflection when that map is in use. isSameRegion compares two geofences by mode,
 * radius and center.
 */
package com.ralvovo.dragon.locator.geofence;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.maps.model.LatLng;
import com.ralvovo.dragon.AppBuildType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Locale;

@KeepName
public class GeofenceElement implements Parcelable {
    private String ownerUid = "";
    private String sensorUid = "";
    private String geofenceId = "";
    private int mode = 0;
    private Location location = new Location("");
    private String name = "";
    private String address = "";
    private int radius = 100;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with address before name;
     * changing one side without the other scrambles the values.
     */
    public GeofenceElement(Parcel in) {
        ownerUid = in.readString();
        sensorUid = in.readString();
        geofenceId = in.readString();
        mode = in.readInt();
        location = in.readParcelable(Location.class.getClassLoader());
        address = in.readString();
        name = in.readString();
        radius = in.readInt();
    }

    /**
     * Required by Parcelable; rebuilds each instance through the Parcel constructor.
     */
    public static final Creator<GeofenceElement> CREATOR = new Creator<GeofenceElement>() {
        @Override
        public GeofenceElement createFromParcel(Parcel in) {
            return new GeofenceElement(in);
        }

        @Override
        public GeofenceElement[] newArray(int size) {
            return new GeofenceElement[size];
        }
    };

    public GeofenceElement() {
        init(null, null, null);
    }

    public GeofenceElement(String ownerUid, String sensorUid) {
        init(ownerUid, sensorUid, null);
    }

    public GeofenceElement(String ownerUid, String sensorUid, Location location) {
        super();
        init(ownerUid, sensorUid, location);
    }

    /**
     * Null arguments keep the field defaults. A given location is not kept: only its latitude and
     * longitude are copied into this object's own Location, and without one a fixed default
     * coordinate is used.
     */
    private void init(String ownerUid, String sensorUid, Location location) {
        if (ownerUid != null) {
            this.ownerUid = ownerUid;
        }
        if (sensorUid != null) {
            this.sensorUid = sensorUid;
        }
        if (location != null) {
            this.location.setLatitude(location.getLatitude());
            this.location.setLongitude(location.getLongitude());
        } else {
            // Default Location
            this.location.setLatitude(37.466421);
            this.location.setLongitude(-121.9271299);
        }
    }

    /**
     * If copyFrom rejects the source, the new object keeps the field initializer values: empty
     * strings, mode 0, radius 100 and a fresh Location.
     */
    public GeofenceElement(GeofenceElement other) {
        super();
        this.copyFrom(other);
    }

    /**
     * Returns false without changes for a null source or one with no location. Otherwise the
     * location is duplicated through the Location copy constructor, so the two objects don't share
     * it; the strings are shared, which is harmless because they are immutable.
     */
    public boolean copyFrom(GeofenceElement other) {
        if (other == null || other.getLocation() == null) {
            Log.d("GeofenceElement", "argument data error.");
            return false;
        }
        boolean ret = true;
        try {
            this.ownerUid = other.getOwnerUid();
            this.sensorUid = other.getSensorUid();
            this.geofenceId = other.getGeofenceId();
            this.mode = other.getMode();
            this.location = new Location(other.getLocation());
            this.address = other.getAddress();
            this.name = other.getName();
            this.radius = other.getRadius();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerUid(String ownerUid) {
        this.ownerUid = ownerUid;
    }

    public void setSensorUid(String sensorUid) {
        this.sensorUid = sensorUid;
    }

    public String getAddress() {
        return address;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    /**
     * Returns a Baidu LatLng built by reflection from the center, or null if that class or its
     * constructor can't be used; otherwise returns a Google LatLng.
     */
    public Object getMapLatLng() {
        if (AppBuildType.ColorResolver.useBaiduMap()) {
            Object instance = null;
            try {
                Class<?> mapLatLngClass = Class.forName("com.baidu.mapapi.model.LatLng");
                Constructor<?> latLngConstructor = mapLatLngClass.getConstructor(Double.TYPE, Double.TYPE);
                instance = latLngConstructor.newInstance(location.getLatitude(), location.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return instance;
        } else {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    public Location getLocation() {
        return location;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public int getRadius() {
        return radius;
    }

    public String getSensorUid() {
        return sensorUid;
    }

    @Override
    public String toString() {
        // Including the hash code tells instances apart in logs.
        return String.format(Locale.getDefault(), "[Instance %d]: name=[%s], mode=[%d], Location=[%s], Address=[%s], Radius=[%d]", hashCode(), name, mode, location, address, radius);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ownerUid);
        dest.writeString(sensorUid);
        dest.writeString(geofenceId);
        dest.writeInt(mode);
        dest.writeParcelable(location, flags);
        dest.writeString(address);
        dest.writeString(name);
        dest.writeInt(radius);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Two regions match when mode and radius are equal and the centers lie at most 10 m apart by
     * Location.distanceTo. With the same mode and radius, centers 8 m apart match and centers 12 m
     * apart don't. A null location on this side ends in false through the caught exception.
     */
    public boolean isSameRegion(GeofenceElement other) {
        if (other == null || other.getLocation() == null) {
            return false;
        }
        try {
            if ((this.mode != other.getMode())
                 || (this.radius != other.getRadius())
                 || (this.location.distanceTo(other.getLocation()) > 10)) {
                return false;
            }
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Stores the caller's object itself, so later setMapLatLng calls change that same Location.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Does the reverse of getMapLatLng: it reads the coordinates from the Baidu type's latitude
     * and longitude fields, or from a Google LatLng, and writes them into the current Location. A
     * null argument or a reflection failure leaves the location unchanged.
     */
    public void setMapLatLng(Object gmapLatLng) {
        if (gmapLatLng == null) {
            return;
        }

        double lat = 0;
        double lng = 0;
        if (AppBuildType.ColorResolver.useBaiduMap()) {
            try {
                Class<?> mapLatLngClass = Class.forName("com.baidu.mapapi.model.LatLng");
                Field latitudeField = mapLatLngClass.getDeclaredField("latitude");
                latitudeField.setAccessible(true);
                lat = latitudeField.getDouble(gmapLatLng);
                Field longitudeField = mapLatLngClass.getDeclaredField("longitude");
                longitudeField.setAccessible(true);
                lng = longitudeField.getDouble(gmapLatLng);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            lat = ((LatLng) gmapLatLng).latitude;
            lng = ((LatLng) gmapLatLng).longitude;
        }
        location.setLatitude(lat);
        location.setLongitude(lng);
    }
}
