/*
 * Models one scheduled action as a type code, a time of day, a label and a state string. Static
 * helpers turn type codes into localized option, switch, mode and state labels. Times are parsed
 * from "hh:mm a" text (tried with the default locale, then US) or from four-digit "HHmm" text, and
 * formatted back as HHmm or as locale 12-hour text. Several accessors read and write the same
 * three fields under other names.
 */
package com.ralvovo.model;

import android.content.Context;

import com.ralvovo.wwalarmdragon.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScheduleElement implements Serializable {

    /**
     * These formatter instances are static and shared by every element.
     */
    public final static SimpleDateFormat TIME_FORMAT_12H_LOCALE = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    public final static SimpleDateFormat TIME_FORMAT_12H_US = new SimpleDateFormat("hh:mm a", Locale.US);
    public final static SimpleDateFormat TIME_FORMAT_24H = new SimpleDateFormat("HHmm", Locale.US);

    /**
     * Schedule type of the Comgo health measurement reminders.
     */
    public static final int TYPE_COMGO = 1002;

    /**
     * 1000, 1001 and TYPE_COMGO select the label sets below; any other value gives empty lists or
     * "".
     */
    private int type = 0;
    private Date time;
    private String label;
    /**
     * Defaults to "1", the same value encodeState returns by default.
     */
    private String state = "1";

    public ScheduleElement() {
    }

    public ScheduleElement(int type, String timeText) {
        this.type = type;
        time = parseTime(timeText);
    }

    /**
     * The order of labels fixes each option's position. For 1001, position 0 is turn on and
     * position 1 is turn off.
     */
    public static ArrayList<String> getOptionLabels(Context context, int type) {
        ArrayList<String> options = new ArrayList<>();
        if (context == null) {
            return options;
        }

        switch (type) {
            case 1000:
                options.add(context.getResources().getString(R.string.disarm));
                options.add(context.getResources().getString(R.string.arm));
                options.add(context.getResources().getString(R.string.stay_mode));
                break;
            case 1001:
                options.add(context.getResources().getString(R.string.smart_plug_turn_on));
                options.add(context.getResources().getString(R.string.smart_plug_turn_off));
                break;
            case TYPE_COMGO:
                options.add(context.getResources().getString(R.string.comgo_measure));
                break;
        }
        return options;
    }

    /**
     * Falls back to the current time when the text is empty or no pattern parses it; only hour and
     * minute come from successful text. Text containing a colon is tried with the locale pattern
     * and then with the US pattern. The US attempt runs even after the first succeeds, so its
     * result wins whenever it parses. For example, "07:30 PM" in a non-English locale fails the
     * first pattern and succeeds on the second.
     */
    private Date parseTime(String timeText) {
        Date time = new Date();
        if (timeText == null || timeText.isEmpty()) {
            new ParseException("ScheduleElement", 0).printStackTrace();
            return time;
        }

        if (timeText.contains(":")) {
            for (int i = 0; i < 2; i++) {
                switch (i) {
                    case 0:
                        try {
                            time = TIME_FORMAT_12H_LOCALE.parse(timeText);
                        } catch (ParseException e) {
                        }
                        break;

                    case 1:
                        try {
                            time = TIME_FORMAT_12H_US.parse(timeText);
                        } catch (ParseException e) {
                        }
                        break;

                }
            }
        } else { // hhmm
            // "0730" parses as 07:30; on failure the current time is kept.
            try {
                time = TIME_FORMAT_24H.parse(timeText);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return time;
    }

    public String toHhmmString() {
        // For example, 7:30 PM becomes "1930".
        return TIME_FORMAT_24H.format(time);
    }

    public void setTime(String timeText) {
        time = parseTime(timeText);
    }

    public Date getTime() {
        return time;
    }

    public String getTimeDisplay() {
        return TIME_FORMAT_12H_LOCALE.format(time);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "[%d:%s]", type, toHhmmString());
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The positions match encodeState: 0 is both, 1 is switch 1 and 2 is switch 2; type 1000 has
     * no switch options.
     */
    public static ArrayList<String> getSwitchOptionLabels(Context context, int type) {
        ArrayList<String> options = new ArrayList<>();
        if (context == null) {
            return options;
        }

        switch (type) {
            case 1000:
                break;
            case 1001:
                options.add(context.getString(R.string.both));
                options.add(context.getString(R.string.switch_1));
                options.add(context.getString(R.string.switch_2));
                break;
        }
        return options;
    }

    public static String getModeName(Context context, int type) {
        if (context == null) {
            return "";
        }

        switch (type) {
            case 1000:
                return context.getResources().getString(R.string.arm_mode);
            case 1001:
                return context.getResources().getString(R.string.mode);
            default:
                return "";
        }
    }

    /**
     * Reverses encodeState for type 1001: "-1" is both, "1" is switch 1 and "2" is switch 2. Other
     * types or unknown states give "".
     */
    public static String getStateLabel(Context context, int type, String state) {
        String label = "";
        if (type == 1001) {
            switch (state) {
                case "1":
                    label = context.getString(R.string.switch_1);
                    break;
                case "2":
                    label = context.getString(R.string.switch_2);
                    break;
                case "-1":
                    label = context.getString(R.string.both);
                    break;
            }
        }
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }

    public String getState() {
        return state;
    }

    public String getLabel() {
        return label;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * For type 1001, position 0 maps to "-1", position 2 to "2" and any other position to "1".
     * Every other type yields "1".
     */
    public static String encodeState(int type, int positionInOptionList) {

        if (type == 1001) {
            if (positionInOptionList == 0) {
                return "-1";
            }
            if (positionInOptionList == 2) {
                return "2";
            }
        }

        return "1";
    }

    // Callers' names: smart-plug and Comgo schedules keep the option (on/off, CTRLVALUE) in type,
    // the CTRLTYPE in label and the switch INDEX in state.
    public static ArrayList<String> getTypeLabels(Context context, int type) {
        return getOptionLabels(context, type);
    }

    /**
     * getOption, getCtrlValue and getType all read the single type field, and their setters
     * overwrite it.
     */
    public int getOption() {
        return type;
    }

    public void setOption(int option) {
        this.type = option;
    }

    public int getCtrlValue() {
        return type;
    }

    public void setCtrlValue(int ctrlValue) {
        this.type = ctrlValue;
    }

    public String getCtrlType() {
        return label;
    }

    public void setCtrlType(String ctrlType) {
        this.label = ctrlType;
    }

    public String getIndex() {
        return state;
    }

    public void setIndex(String index) {
        this.state = index;
    }

    public String getTimeString() {
        return getTimeDisplay();
    }
}
