/*
 * Shows and edits one thermostat sensor. onResume looks up the SensorInfo by the OPU and sensor
 * ids from the intent. refreshUi then redraws the unit, the arc dial, humidity, the leaf and the
 * last-updated text, and updateMode picks a per-mode show method from the model's mode string. Arc
 * drags, mode taps and unit taps write new values into the model and post message 1000, which
 * shows a non-cancelable wait dialog for two seconds. A ThermostatWatcher runs between onResume
 * and onPause and feeds onThermostatChanged, which stores the data on the model and redraws. Most
 * methods read model directly, so they need onResume to have found it first.
 */
package com.ralvovo.dragon.temperature;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nestlabs.sdk.NestException;
import com.nestlabs.sdk.Thermostat;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.device.item.NestThermostatSensor;
import com.ralvovo.dragon.temperature.nest.NestThermostatWatcher;
import com.ralvovo.dragon.temperature.nest.ThermostatCallback;
import com.ralvovo.dragon.temperature.nest.ThermostatWatcher;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.TemperatureUtils;
import com.ralvovo.wwalarmdragon.R;
import com.triggertrap.seekarc.SeekArc;

import app.control.AppSession;
import app.control.ControlDeviceManager;

import java.util.Locale;

@Deprecated
public class OGNestThermostatActivity extends BaseActivity implements ThermostatCallback {
    private static final String TAG = OGNestThermostatActivity.class.getSimpleName();
    /**
     * Filled from the "OPU_UID" and "SENSOR_UID" extras; together they key the
     * ControlDeviceManager lookup in onResume, and sensorUid also keys the watcher and the unit
     * fallback.
     */
    private String opuUid;
    private String sensorUid;
    /**
     * Fetched again on every onResume; its mode string ("ECO", "AUTO", "COOL", "HEAT", "OFF")
     * decides which controls are shown and how drags are written back.
     */
    private SensorInfo model;

    /**
     * Created once in onCreate for sensorUid, started in onResume and stopped in onPause; it
     * reports back through the ThermostatCallback methods of this activity.
     */
    private ThermostatWatcher presenter;
    /**
     * Set by updateTemperatureUnit and flipped by the unit toggle. It picks every parse and format
     * path: Celsius keeps decimals, while Fahrenheit truncates to int.
     */
    private boolean celsius = false;

    private ActionBar actionBar;
    private ImageView leafImage;
    private ProgressDialog progressDialog;
    private RelativeLayout thermostatLayout;
    private LinearLayout heatTemperatureLayout;
    private LinearLayout coolTemperatureLayout;
    private LinearLayout heatModeLayout;
    private LinearLayout coolModeLayout;
    private LinearLayout heatCoolModeLayout;
    private LinearLayout offModeLayout;
    private LinearLayout temperatureUnitLayout;
    private LinearLayout overlayLayout;
    private LinearLayout awayModeLayout;
    private TextView offTemperatureText;
    private TextView currentTemperatureText;
    private TextView celsiusText;
    private TextView fahrenheitText;
    private TextView heatTemperatureText;
    private TextView coolTemperatureText;
    private TextView heatModeText;
    private TextView coolModeText;
    private TextView heatCoolModeText;
    private TextView offModeText;
    private TextView humidityText;
    private TextView lastUpdatedText;
    private SeekArc seekArc;

    //callback
    private SeekArc.OnSeekArcChangeListener seekArcListener = new SeekArc.OnSeekArcChangeListener() {
        // values captured when tracking starts, compared when it stops
        double coolRestriction, heatRestriction;

        // Only relabels while the finger moves; nothing reaches the model until
        // onStopTrackingTouch.
        @Override
        public void onProgressChanged(SeekArc seekArc, double progress, boolean fromUser) {
            updateTemperatureLabels();
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            // Compares the handles with the values captured in onStartTrackingTouch, writes back
            // only a handle that moved, and posts the wait dialog only then. In AUTO the
            // cool-restriction handle feeds the heat degree and the heat-restriction handle feeds
            // the cool degree, mirroring how showAutoMode loads them. Because of the else-if, at
            // most one value is written per drag, and the cool-restriction handle wins if both
            // moved.
            boolean needRefresh = false;
            // ECO and OFF fall to default, so drags in those modes never change the model.
            switch (model.getMode()) {
                case "AUTO":
                    if (coolRestriction != seekArc.getCoolRestriction()) {
                        // Celsius keeps the double as text, e.g. 21.5 gives "21.5"; Fahrenheit
                        // casts to int, so 71.8 gives "71".
                        model.setHeatDegree(celsius ? String.valueOf(seekArc.getCoolRestriction()) : String.valueOf((int) seekArc.getCoolRestriction()));
                        needRefresh = true;
                    } else if (heatRestriction != seekArc.getHeatRestriction()) {
                        model.setCoolDegree(celsius ? String.valueOf(seekArc.getHeatRestriction()) : String.valueOf((int) seekArc.getHeatRestriction()));
                        needRefresh = true;
                    }
                    break;
                case "COOL":
                    // In COOL the only live handle is the heat restriction. In HEAT it is the cool
                    // restriction. Both compare against the field captured for that mode in onStartTrackingTouch.
                    if (model instanceof NestThermostatSensor && coolRestriction != seekArc.getHeatRestriction()) {
                        ((NestThermostatSensor) model).setTargetTemperature(celsius ? String.valueOf(seekArc.getHeatRestriction()) : String.valueOf((int) seekArc.getHeatRestriction()));
                        needRefresh = true;
                    }
                    break;
                // HEAT draws only the cool-restriction handle (see showHeatMode), so that handle's
                // value becomes the target temperature.
                case "HEAT":
                    if (model instanceof NestThermostatSensor && heatRestriction != seekArc.getCoolRestriction()) {
                        ((NestThermostatSensor) model).setTargetTemperature(celsius ? String.valueOf(seekArc.getCoolRestriction()) : String.valueOf((int) seekArc.getCoolRestriction()));
                        needRefresh = true;
                    }
                    break;
                default:
                    break;
            }
            // Message 1000 only shows the two-second wait dialog; the model setters above carry
            // the new value.
            if (needRefresh)
                handler.sendEmptyMessage(1000);
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
            updateTemperatureLabels();
            // Records the baseline that onStopTrackingTouch compares against. COOL stores the
            // heat-restriction handle in coolRestriction and HEAT stores the cool-restriction
            // handle in heatRestriction, matching the checks at drag end. OFF records nothing, so
            // earlier values stay.
            switch (model.getMode()) {
                case "ECO":
                    coolRestriction = seekArc.getCoolRestriction();
                    heatRestriction = seekArc.getHeatRestriction();
                    break;
                case "AUTO":
                    coolRestriction = seekArc.getCoolRestriction();
                    heatRestriction = seekArc.getHeatRestriction();
                    break;
                case "COOL":
                    coolRestriction = seekArc.getHeatRestriction();
                    break;
                case "HEAT":
                    heatRestriction = seekArc.getCoolRestriction();
                    break;
            }
        }
    };

    /**
     * Message 1000 builds one indeterminate, non-cancelable dialog on first use and reuses it
     * after. Each show queues its own 1001 two seconds later, so back-to-back requests are
     * dismissed by the earliest pending 1001. The no-argument Handler binds to the Looper of the
     * thread that builds the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(OGNestThermostatActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                    sendEmptyMessageDelayed(1001, 2000);
                    break;
                case 1001:
                    if (progressDialog != null && !isFinishing())
                        progressDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Maps the four mode layouts to mode strings. ECO cannot be chosen here and only arrives from
     * model data. The UI is redrawn before the dialog so the chosen mode shows at once; an
     * unmatched id keeps the mode but still refreshes and shows the dialog.
     */
    private View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mode_cool:
                    model.setMode("COOL");
                    break;
                case R.id.mode_heat:
                    model.setMode("HEAT");
                    break;
                case R.id.mode_heat_cool:
                    model.setMode("AUTO");
                    break;
                case R.id.mode_off:
                    model.setMode("OFF");
                    break;
            }
            refreshUi();
            handler.sendEmptyMessage(1000);
        }
    };

    /**
     * Returns {min, max, left restriction, right restriction}: Celsius 9..32, Fahrenheit 50..90.
     * The restriction pair is the range ends reversed, e.g. Fahrenheit gives {50, 90, 90, 50}.
     * updateSeekArc reads the entries in this index order, and showCoolMode and showHeatMode pin
     * handles to the same bounds.
     */
    private int[] getSeekArcRange() {
        //int start, int stop, int l, int r
        final int minTemp = celsius ? 9 : 50,
                maxTemp = celsius ? 32 : 90,
                restrictionMin = celsius ? 32 : 90,
                restrictionMax = celsius ? 9 : 50;
        return new int[]{minTemp, maxTemp, restrictionMin, restrictionMax};
    }

    /**
     * The toggle acts only for NestThermostatSensor models. It stores "C" or "F" in the
     * description so updateTemperatureUnit keeps the choice on later refreshes. The arc range, the
     * unit highlight and the labels change only on the next refreshUi.
     */
    private void initListeners() {
        temperatureUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a NestThermostatSensor model the tap does nothing: no flip and no
                // dialog.
                if (model instanceof NestThermostatSensor) {
                    celsius = !celsius;
                    model.setDescription(celsius ? "C" : "F");
                    seekArc.setProgressFloatPoint(celsius);
                    seekArc.setInterval(celsius ? 2 : 3);
                    handler.sendEmptyMessage(1000);
                }
            }
        });
        heatModeLayout.setOnClickListener(modeClickListener);
        coolModeLayout.setOnClickListener(modeClickListener);
        heatCoolModeLayout.setOnClickListener(modeClickListener);
        offModeLayout.setOnClickListener(modeClickListener);
    }

    /**
     * Binds every view and attaches the arc listener, then posts message 1000 so the wait dialog
     * covers the first two seconds while data loads.
     */
    private void initViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        overlayLayout = (LinearLayout) findViewById(R.id.overlay);
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        seekArc.setOnSeekArcChangeListener(seekArcListener);
        seekArc.setDrawDegreeScale(true);
        seekArc.setSensorMode(false);
        thermostatLayout = (RelativeLayout) findViewById(R.id.thermostat_layout);
        currentTemperatureText = (TextView) findViewById(R.id.current_temperature);
        heatTemperatureLayout = (LinearLayout) findViewById(R.id.heat_temperature_layout);
        coolTemperatureLayout = (LinearLayout) findViewById(R.id.cool_temperature_layout);
        offTemperatureText = (TextView) findViewById(R.id.off_temperature_text);
        heatTemperatureText = (TextView) findViewById(R.id.heat_temperature);
        coolTemperatureText = (TextView) findViewById(R.id.cool_temperature);
        humidityText = (TextView) findViewById(R.id.humidity);
        temperatureUnitLayout = (LinearLayout) findViewById(R.id.temperature_unit);
        celsiusText = (TextView) findViewById(R.id.temperature_c);
        fahrenheitText = (TextView) findViewById(R.id.temperature_f);
        heatModeLayout = (LinearLayout) findViewById(R.id.mode_heat);
        coolModeLayout = (LinearLayout) findViewById(R.id.mode_cool);
        heatCoolModeLayout = (LinearLayout) findViewById(R.id.mode_heat_cool);
        offModeLayout = (LinearLayout) findViewById(R.id.mode_off);
        heatModeText = (TextView) findViewById(R.id.mode_heat_text);
        coolModeText = (TextView) findViewById(R.id.mode_cool_text);
        heatCoolModeText = (TextView) findViewById(R.id.mode_heat_cool_text);
        offModeText = (TextView) findViewById(R.id.mode_off_text);
        leafImage = (ImageView) findViewById(R.id.leaf);
        awayModeLayout = (LinearLayout) findViewById(R.id.away_mode);
        lastUpdatedText = (TextView) findViewById(R.id.last_trigger_time);
        handler.sendEmptyMessage(1000);
    }

    /**
     * Shows only the cool-to handle. The cool restriction is pinned to the range bottom (9 or 50),
     * and the heat restriction carries the target that the COOL branch of onStopTrackingTouch
     * reads back. In Fahrenheit the target is truncated, e.g. "72.6" gives 72 on both arc and
     * label. The cast needs a NestThermostatSensor model, and a non-numeric target throws
     * NumberFormatException.
     */
    private void showCoolMode() {
        final String coolToString = ((NestThermostatSensor) model).getTargetTemperature();
        final double coolTemp = Double.parseDouble(coolToString);
        seekArc.setHeatToVisible(false);
        seekArc.setCoolToVisible(true);
        seekArc.setVisibility(View.VISIBLE);
        seekArc.setCoolRestriction(celsius ? 9.0 : 50.0);
        seekArc.setHeatRestriction(celsius ? coolTemp : (int) coolTemp);
        overlayLayout.setVisibility(View.GONE);
        coolTemperatureText.setText(celsius ? String.format(getString(R.string.celsius_formatter), String.valueOf(coolTemp)) : String.format(getString(R.string.fahrenheit_formatter), String.valueOf((int) coolTemp)));
        heatTemperatureLayout.setVisibility(View.GONE);
        coolTemperatureLayout.setVisibility(View.VISIBLE);
        offTemperatureText.setVisibility(View.GONE);
        coolModeText.setSelected(true);
    }

    /**
     * Loads the away low and high limits into the cool and heat restrictions with both handles
     * visible. The overlay is shown over the arc with its listeners cleared, no mode label is
     * selected and the centre text reads "eco". Fahrenheit limits go through Integer.parseInt, so
     * they must be whole-number strings.
     */
    private void showEcoMode() {
        String limits = ((NestThermostatSensor) model).getAwayTemperatureLow();
        double l = celsius ? Double.parseDouble(limits) : Integer.parseInt(limits);
        limits = ((NestThermostatSensor) model).getAwayTemperatureHigh();
        double r = celsius ? Double.parseDouble(limits) : Integer.parseInt(limits);
        seekArc.setCoolRestriction(l);
        seekArc.setHeatRestriction(r);
        seekArc.setHeatToVisible(true);
        seekArc.setCoolToVisible(true);
        seekArc.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setOnTouchListener(null);
        overlayLayout.setOnClickListener(null);
        thermostatLayout.setClickable(false);
        heatTemperatureLayout.setVisibility(View.GONE);
        coolTemperatureLayout.setVisibility(View.GONE);
        offTemperatureText.setVisibility(View.VISIBLE);
        offTemperatureText.setText(getString(R.string.eco));
        heatModeText.setSelected(false);
        coolModeText.setSelected(false);
        heatCoolModeText.setSelected(false);
        offModeText.setSelected(false);
    }

    /**
     * Puts the heat degree on the cool restriction and the cool degree on the heat restriction;
     * onStopTrackingTouch and updateTemperatureLabels use the same crossing. Labels show the model
     * strings as-is rather than the truncated numbers used in the single-target modes.
     */
    private void showAutoMode() {
        String limits = model.getCoolDegree();
        String heatLimits = model.getHeatDegree();
        double r = celsius ? Double.parseDouble(heatLimits) : Integer.parseInt(heatLimits);
        double l = celsius ? Double.parseDouble(limits) : Integer.parseInt(limits);
        seekArc.setCoolRestriction(r);
        seekArc.setHeatRestriction(l);
        seekArc.setHeatToVisible(true);
        seekArc.setCoolToVisible(true);
        seekArc.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.GONE);
        heatTemperatureText.setText(celsius ? String.format(getString(R.string.celsius_formatter), model.getHeatDegree()) : String.format(getString(R.string.fahrenheit_formatter), model.getHeatDegree()));
        coolTemperatureText.setText(celsius ? String.format(getString(R.string.celsius_formatter), model.getCoolDegree()) : String.format(getString(R.string.fahrenheit_formatter), model.getCoolDegree()));
        heatTemperatureLayout.setVisibility(View.VISIBLE);
        coolTemperatureLayout.setVisibility(View.VISIBLE);
        offTemperatureText.setVisibility(View.GONE);
        heatCoolModeText.setSelected(true);
    }

    /**
     * Mirror of showCoolMode: the heat restriction is pinned to the range top (32 or 90), and the
     * cool restriction carries the target that the HEAT branch of onStopTrackingTouch reads back.
     */
    private void showHeatMode() {
        final String coolToString = ((NestThermostatSensor) model).getTargetTemperature();
        final double coolTemp = Double.parseDouble(coolToString);
        seekArc.setHeatToVisible(true);
        seekArc.setCoolToVisible(false);
        seekArc.setVisibility(View.VISIBLE);
        seekArc.setHeatRestriction(celsius ? 32 : 90);
        seekArc.setCoolRestriction(celsius ? coolTemp : (int) coolTemp);
        overlayLayout.setVisibility(View.GONE);
        heatTemperatureText.setText(celsius ? String.format(getString(R.string.celsius_formatter), String.valueOf(coolTemp)) : String.format(getString(R.string.fahrenheit_formatter), String.valueOf((int) coolTemp)));
        heatTemperatureLayout.setVisibility(View.VISIBLE);
        coolTemperatureLayout.setVisibility(View.GONE);
        offTemperatureText.setVisibility(View.GONE);
        heatModeText.setSelected(true);
    }

    /**
     * Keeps the arc visible but hides both handles and covers it with the overlay, so no target is
     * shown; the centre text reads "off".
     */
    private void showOffMode() {
        seekArc.setVisibility(View.VISIBLE);
        seekArc.setHeatToVisible(false);
        seekArc.setCoolToVisible(false);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setOnTouchListener(null);
        overlayLayout.setOnClickListener(null);
        thermostatLayout.setClickable(false);
        heatTemperatureLayout.setVisibility(View.GONE);
        coolTemperatureLayout.setVisibility(View.GONE);
        offTemperatureText.setVisibility(View.VISIBLE);
        offTemperatureText.setText(getString(R.string.off));
        offModeText.setSelected(true);
    }

    /**
     * Labels follow the handles, not the model: the heat label reads the cool restriction and the
     * cool label reads the heat restriction. In Fahrenheit 68.9 shows as 68.
     */
    private void updateTemperatureLabels() {
        heatTemperatureText.setText(celsius ? String.format(getString(R.string.celsius_formatter), String.valueOf(seekArc.getCoolRestriction())) : String.format(getString(R.string.fahrenheit_formatter), String.valueOf((int) seekArc.getCoolRestriction())));
        coolTemperatureText.setText(celsius ? String.format(getString(R.string.celsius_formatter), String.valueOf(seekArc.getHeatRestriction())) : String.format(getString(R.string.fahrenheit_formatter), String.valueOf((int) seekArc.getHeatRestriction())));
    }

    /**
     * Humidity is read from getDegreeUnit as an integer; a null, blank or non-numeric value throws
     * inside the try and shows "--%".
     */
    private void updateHumidity() {
        String humidity;
        try {
            humidity = String.format(Locale.getDefault(), getString(R.string.percentage), Integer.valueOf(model.getDegreeUnit()));
            humidityText.setText(humidity);
        } catch (Exception e) {
            humidityText.setText("--%");
        }
    }

    /**
     * Treats the raw value as the last-update time; null, empty or the literal text "null" all
     * show "-".
     */
    private void updateLastUpdated() {
        if (model.getRawValue() != null && !model.getRawValue().isEmpty() && !model.getRawValue().equals("null")) {
            lastUpdatedText.setText(String.format("%s %s", getString(R.string.last_updated), model.getRawValue()));
        } else {
            lastUpdatedText.setText(String.format("%s %s", getString(R.string.last_updated), "-"));
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the leaf's space, so the layout does not shift when it
     * toggles.
     */
    private void updateLeaf() {
        if (((NestThermostatSensor) model).hasLeaf())
            leafImage.setVisibility(View.VISIBLE);
        else
            leafImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Reapplies range, restrictions, decimals and step (2 for Celsius, 3 for Fahrenheit) before
     * setting the current temperature. updateMode then sets the mode's handle values, and only
     * after that are thumb positions recomputed and the arc redrawn. For Celsius the text goes
     * through Double, so "21" shows as "21.0", and the arc gets 21.7 truncated to 21. For
     * Fahrenheit the text is the raw string and must parse as an int.
     */
    private void updateSeekArc() {
        if (seekArc != null) {
            seekArc.setEnabled(true);
            seekArc.setSensorMode(false);
            seekArc.setProgressFloatPoint(celsius);
            final int[] limits = getSeekArcRange();
            seekArc.setMinValue(limits[0]);
            seekArc.setMaxValue(limits[1]);
            seekArc.setLrestriction(limits[2]);
            seekArc.setRrestriction(limits[3]);
            seekArc.setInterval(celsius ? 2 : 3);
            final String currentTemp = model.getCurrentTemp();
            if (celsius)
                currentTemperatureText.setText(String.format(getString(R.string.celsius_formatter), String.valueOf(Double.parseDouble(currentTemp))));
            else
                currentTemperatureText.setText(String.format(getString(R.string.fahrenheit_formatter), currentTemp));
            seekArc.setCurrentTemperature(celsius ? (int) Double.parseDouble(currentTemp) : Integer.parseInt(currentTemp));
            updateMode();
            seekArc.updateThumbPositions();
            seekArc.invalidate();
        }
    }

    /**
     * The title is left unchanged when no model was found.
     */
    private void updateTitle() {
        if (null != model)
            actionBar.setTitle(model.getDisplayName());
    }

    /**
     * An empty description means no per-sensor choice is stored yet, so TemperatureUtils decides
     * for this sensorUid. Any other value but "C", null included, means Fahrenheit. The chosen
     * unit is then shown black and bold, and the other light grey and normal.
     */
    private void updateTemperatureUnit() {
        String unit = model.getDescription();
        if ("".equals(unit))
            celsius = TemperatureUtils.isCelsiusUnit(this, sensorUid);
        else
            celsius = "C".equals(unit);
        if (celsius) {
            fahrenheitText.setTextColor(0xffdddddd);
            fahrenheitText.setTypeface(null, Typeface.NORMAL);
            celsiusText.setTextColor(0xff000000);
            celsiusText.setTypeface(null, Typeface.BOLD);
        } else {
            fahrenheitText.setTextColor(0xff000000);
            fahrenheitText.setTypeface(null, Typeface.BOLD);
            celsiusText.setTextColor(0xffdddddd);
            celsiusText.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * The unit comes first because every later step reads celsius. An enabled flag other than "1"
     * disables the heat-cool layout, so AUTO cannot be picked by tap.
     */
    private void refreshUi() {
        updateTemperatureUnit();
        updateSeekArc();
        updateHumidity();
        updateLeaf();
        updateLastUpdated();
        final boolean enabled = "1".equals(model.getEnabledFlag());
        heatCoolModeLayout.setEnabled(enabled);
    }

    /**
     * Attached to the model in onResume. Success is ignored; a failure is logged, and a dialog is
     * shown only if its text contains "blocked".
     */
    private final com.nestlabs.sdk.Callback nestCallback = new com.nestlabs.sdk.Callback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure(NestException e) {
            Log.e(TAG, e.toString());
            if (e.toString().contains("blocked")) {
                DragonUiHelper.showSimpleDialog(OGNestThermostatActivity.this, R.string.error, R.string.nest_device_be_blocked);
            }
        }
    };

    /**
     * Clears every mode selection and temperature block first, so only the chosen mode's parts
     * come back. A mode string outside the five cases leaves everything hidden.
     */
    private void updateMode() {
        if (null == model)
            return;

        heatModeText.setSelected(false);
        coolModeText.setSelected(false);
        heatCoolModeText.setSelected(false);
        offModeText.setSelected(false);

        heatTemperatureLayout.setVisibility(View.GONE);
        coolTemperatureLayout.setVisibility(View.GONE);
        offTemperatureText.setVisibility(View.GONE);

        switch (model.getMode()) {
            case "ECO":
                showEcoMode();
                break;
            case "AUTO":
                showAutoMode();
                break;
            case "COOL":
                showCoolMode();
                break;
            case "HEAT":
                showHeatMode();
                break;
            case "OFF":
                showOffMode();
                break;
        }
    }

    /**
     * Only the exact value "away" shows the banner; listeners are cleared so taps on it do nothing
     * through this code. Any other value hides it.
     */
    @Override
    public void onAwayModeChanged(String awayMode) {
        if ("away".equals(awayMode)) {
            awayModeLayout.setVisibility(View.VISIBLE);
            awayModeLayout.setOnTouchListener(null);
            awayModeLayout.setOnClickListener(null);
        } else {
            awayModeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The intent ids are read before the watcher is built, since it takes sensorUid. With no
     * intent both ids stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_thermostat);
        Intent intent = getIntent();
        if (intent != null) {
            opuUid = intent.getStringExtra("OPU_UID");
            sensorUid = intent.getStringExtra("SENSOR_UID");
        }
        initViews();
        initListeners();
        presenter = new NestThermostatWatcher(this, sensorUid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops watcher callbacks while the screen is not in front; onResume starts it again.
        presenter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getIntent() != null) {
            // Looked up again on every resume so changes made while paused are shown. The UI is
            // drawn and the failure callback attached only when a current temperature exists.
            // Otherwise model may be set but not drawn, yet the watcher still starts.
            model = ControlDeviceManager.getInstance().findSensorItem(opuUid, sensorUid);
            if (model != null && model.getCurrentTemp() != null) {
                updateTitle();
                refreshUi();
                ((NestThermostatSensor) model).setCallback(nestCallback);
            }
        }
        presenter.start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops pending 1000 and 1001 messages first so no delayed show or dismiss runs after
        // destruction. A dialog still showing is then closed.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onThermostatChanged(Thermostat thermostat) {
        if(!AppSession.isLoggingDisabled())
            Log.i(TAG,"onNestDataChanged");

        if (thermostat == null) {
            finish();
        } else if (model instanceof NestThermostatSensor) {
            ((NestThermostatSensor) model).setThermostat(thermostat);
        }
        if (model != null)
            refreshUi();
    }
}
