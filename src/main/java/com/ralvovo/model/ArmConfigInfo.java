/*
 * Holds an arm-delay configuration read from a Packet (its OPU_UID and DELAY values) and carries
 * it between components as a Parcelable. It also maps the delay to a display label through two
 * parallel string-array resources. Only uid and delay are parceled; the two label arrays are
 * loaded lazily on the first getDelayLabel call.
 */
package com.ralvovo.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralvovo.wwalarmdragon.R;

import app.proto.packet.Packet;

public class ArmConfigInfo implements Parcelable {

    private String uid;
    /**
     * "0" applies only until fromConfig overwrites it with the packet's DELAY value.
     */
    private String delay = "0";
    private String[] displayNames;
    private String[] valueNames;

    public static ArmConfigInfo fromConfig(Packet packet) {
        ArmConfigInfo configInfo = new ArmConfigInfo();
        configInfo.uid = packet.lookupValue("OPU_UID");
        configInfo.delay = packet.lookupValue("DELAY");
        return configInfo;
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (uid, then delay) must match the read order in the Parcel constructor.
        dest.writeString(uid);
        dest.writeString(delay);
    }

    private ArmConfigInfo() {}

    private ArmConfigInfo(Parcel in) {
        this.uid = in.readString();
        this.delay = in.readString();
    }

    public static final Creator<ArmConfigInfo> CREATOR = new Creator<ArmConfigInfo>() {
        @Override
        public ArmConfigInfo createFromParcel(Parcel in) {
            return new ArmConfigInfo(in);
        }

        @Override
        public ArmConfigInfo[] newArray(int size) {
            return new ArmConfigInfo[size];
        }
    };

    /**
     * Finds the delay's position in the value array and returns the display entry at the same
     * position, so both resource arrays must list entries in the same order. For example, if delay
     * equals the third value, the third display name is returned. Returns "" when context is null
     * or no value matches.
     */
    public String getDelayLabel(Context context) {
        if (context == null)
            return "";
        if (displayNames == null) {
            displayNames = context.getResources().getStringArray(R.array.arm_delay_config_display_list);
        }
        if (valueNames == null) {
            valueNames = context.getResources().getStringArray(R.array.arm_delay_config_value_list);
        }

        for(int i = 0; i < valueNames.length; ++i) {
            if (this.delay.equals(valueNames[i])) {
                return displayNames[i];
            }
        }
        return "";
    }
}
