package com.ralvovo.dragon.core.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.widget.ItemClickListener;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.LayerSpacing;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.wwalarmdragon.R;

import org.json.JSONObject;

/**
 * The rows the tasks build: an icon on the left, text in the center and a value or a forward arrow
 * on the right, as the OPU rows of the activity.
 */
class Rows {

    static WatchMenuItem create(Context context, LayoutInflater inflater, MenuState state, LayerId layer, LayerSpacing spacing,
                            ItemClickListener listener, Object id, int icon, String text, View right) {
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        iconView.setActivated(true);
        WatchMenuItem item = new WatchMenuItem(context).setItemId(id)
                .putState(state, inflater.inflate(R.layout.template_miva_opu_item, null, false), R.drawable.button_opu_device, listener);
        item.putRegion(iconView, LayerRegion.left)
                .putRegion(text(context, text), LayerRegion.center, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                .putRegion(right, LayerRegion.right)
                .setLayerSpacing(layer, spacing);
        item.setSelected(true);
        return item;
    }

    static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        view.setTextColor(context.getResources().getColorStateList(R.color.button_auto_device_text));
        view.setActivated(true);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setText(text);
        return view;
    }

    static ImageView arrow(Context context) {
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.button_back);
        // the back arrow mirrored points forward
        arrow.setScaleX(-1);
        return arrow;
    }

    /**
     * Sets the text of the view in a region, when it is a TextView.
     */
    static void setText(WatchMenuItem item, LayerRegion region, String text) {
        View view = item.getRegion(region).getChildAt(0);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * A sensor's value as the watch shows it: switches and locks on or off, anything else as sent.
     */
    static String sensorValue(Context context, JSONObject sensor) {
        String value = sensor.optString(DataKey.AUTO_SENSOR_VALUE.name());
        DataKey type = DataKey.fromName(sensor.optString(DataKey.AUTO_SENSOR_TYPE.name()));
        if (type == DataKey.AUTO_DEVICE_SWITCH || type == DataKey.AUTO_DEVICE_DOOR_LOCK || type == DataKey.AUTO_DEVICE_SWITCH_IPCAM) {
            return context.getString("0".equals(value) || value.isEmpty() ? R.string.off : R.string.watch_switch_on);
        }
        return value;
    }

    /**
     * An event's line: its time and what triggered it.
     */
    static String eventText(JSONObject event) {
        String name = event.optString(DataKey.VIDEOGRAM_EVENT_VALUENAME.name());
        String time = event.optString(DataKey.VIDEOGRAM_EVENT_TIME.name());
        return name.isEmpty() ? time : time + "\n" + name;
    }

    static Bitmap decode(byte[] jpeg) {
        return jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
