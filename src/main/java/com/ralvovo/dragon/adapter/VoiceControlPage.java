/*
 * Drives a single voice-control page: it shows an on/off toggle, builds spoken hints from device
 * names, and runs spoken text through translation and intent recognition. setCommand starts each
 * round by replacing the command field under the object lock and spawning a thread that translates
 * the text to English and detects its language. That result reaches resultCallback only if no
 * newer command has replaced it in the meantime. The callback either shows a Toast or passes the
 * English text to the Wit recognizer, whose answer arrives in witDidGraspIntent and is stored into
 * the same command before its fields are shown.
 */
package com.ralvovo.dragon.adapter;

import ai.wit.sdk.IWitListener;
import ai.wit.sdk.Wit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.VoiceResult;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.memetix.mst.detect.Detect;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pager adapter with a single voice-control page. The on/off toggle is saved as JSON in the
 * default shared preferences under "KEY_VOICE_CONTROL_SETTING". Implementing IWitListener lets the
 * recognizer built with `this` call back into witGenerateMessageId() and witDidGraspIntent(...).
 */
public class VoiceControlPage extends PagerAdapter implements IWitListener {
    private static final String TAG = "n1";
    /**
     * Each logging call in this class first sets the level to 0, so the level passed here is
     * replaced before any message is written.
     */
    private static BoxLogger LOG = BoxLogger.getInstance(TAG, 3);
    /**
     * Receives the translation result on the worker thread started by translateText, which is why
     * every Toast it shows is posted with runOnUiThread.
     */
    private final TranslationCallback resultCallback;
    /**
     * Access token handed to every Wit recognizer created in notifyDataSetChanged.
     */
    private String apiKey = "YOUR_WIT_ACCESS_TOKEN";
    private Activity activity;
    private LayoutInflater inflater;
    private Wit recognizer;
    /**
     * Parsed settings cache; loadSetting reparses preferences only while ValueChecks treats this
     * as empty, and setSetting changes it in place before saving.
     */
    private JSONObject settings;
    /**
     * Current request, replaced by setCommand under this object's lock; translation threads
     * compare it by identity to discard results that belong to an older request.
     */
    private VoiceResult command;
    private SharedPreferences prefs;

    public VoiceControlPage(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resultCallback = new TranslationCallback() {

            @Override
            public void onTranslated(Language language, String translatedText) {
                // none is the value translateText leaves when the input fails ValueChecks or
                // Translate throws, so this branch reports a failed translation.
                if (translatedText.equalsIgnoreCase("none")) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "I can't hear you, please try again!", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Recorded before the check below, so a translation with no detected language
                    // is still stored on the command.
                    command.setEnglishVoice(translatedText);
                    command.setVoiceLang(language);
                    // For example, if Translate succeeds but Detect throws, language stays null
                    // and the user is asked to speak English instead.
                    if (ValueChecks.isNonEmptyValue(language) && ValueChecks.isNonEmptyValue((Object) translatedText)) {
                        // Sends the English text to Wit; the parsed intent comes back through
                        // witDidGraspIntent.
                        recognizer.captureTextIntent(translatedText);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "Language not supported at this time! please try in English.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        };
        // Creates the first Wit recognizer, which the callback above relies on for
        // captureTextIntent.
        notifyDataSetChanged();
    }


    private interface TranslationCallback {
        public void onTranslated(Language language, String translatedText);
    }

    /**
     * Opens the platform speech recognizer with a free-form language model; request code 120
     * identifies this request when the activity receives the result.
     */
    private void startVoiceRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        activity.startActivityForResult(intent, 120);
    }

    /**
     * Collects the display names of sensor channels across all filtered devices, in device and
     * then channel order; for any other channel type, info stays null before the ValueChecks test.
     */
    private ArrayList<String> getDeviceNames(){
        final DeviceManager app = DeviceManager.getInstance();
        ArrayList<Device> opus= app.getFilteredOpus();;
        ArrayList<String> sensorNames = new ArrayList<>();
        for(Device opu : opus) {
            for (Object object : opu.getChannels()) {
                SensorInfo info = null;
                if (object instanceof SensorInfo) {
                    info = (SensorInfo) object;
                }
                if (ValueChecks.isNonEmptyValue(info)) {
                    sensorNames.add(info.getDisplayName());
                }
            }
        }
        return sensorNames;
    }

    /**
     * Returns the getFirmware value of each filtered device, one entry per device in list order,
     * with duplicates kept.
     */
    private ArrayList<String> getRoomNames(){
        final DeviceManager app = DeviceManager.getInstance();
        ArrayList<Device> opus= app.getFilteredOpus();
        ArrayList<String> roomNames = new ArrayList<>();
        for(Device opu : opus){
            roomNames.add(opu.getFirmware());
        }
        return roomNames;
    }

    /**
     * Fetches the default preferences from the application context once and keeps them in prefs
     * for later calls.
     */
    private void initPreferences() {
        if (!ValueChecks.isNonEmptyValue(prefs)) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(OGApplication.getInstance()
                            .getAppContext());
        }
    }

    /**
     * Parses the stored JSON only while the cache is empty; a missing key yields an empty object
     * through the {} default, and a parse error leaves settings unchanged.
     */
    private void loadSetting() {
        initPreferences();
        if (!ValueChecks.isNonEmptyValue(settings)) {
            try {
                settings = new JSONObject(
                        prefs.getString("KEY_VOICE_CONTROL_SETTING", "{}"));
                LOG.setLogLevel(0);
                LOG.debug("loadSetting:" + settings.toString());
            } catch (JSONException e) {
                LOG.setLogLevel(0);
                LOG.logException(e, "loadSetting");
            }
        }
    }

    /**
     * Rewrites the whole cached settings object under the same key, logging and dropping any
     * failure.
     */
    private void saveSetting() {
        initPreferences();
        // Writes only when ValueChecks accepts both the object and its key count. commit()
        // writes synchronously on the calling thread.
        if (ValueChecks.isNonEmptyValue(settings) && ValueChecks.isNonEmptyValue(Integer.valueOf(settings.length()))) {
            try {
                LOG.setLogLevel(0);
                LOG.debug("setting:" + settings.toString());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KEY_VOICE_CONTROL_SETTING",
                        settings.toString());
                editor.commit();
            } catch (Exception e) {
                LOG.setLogLevel(0);
                LOG.logException(e, "saveSetting");
            }
        }
    }

    /**
     * Exceptions from starting the recognizer, such as having no activity to handle the intent,
     * are logged instead of propagated.
     */
    public void onSpeakClick(View v) {
        try {
            startVoiceRecognition();
        } catch (Exception e) {
            LOG.setLogLevel(0);
            LOG.logException(e, "toggle");
        }
    }

    @Override
    public String witGenerateMessageId() {
        LOG.setLogLevel(0);
        LOG.debug("witGenerateMessageId");
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        recognizer = new Wit(apiKey, this);
        recognizer.setContext(activity);
        super.notifyDataSetChanged();
    }

    public void translateText(final String inputStr) {
        // Snapshot of the request this thread belongs to, checked against command before the
        // callback runs.
        final VoiceResult target = command;

        new Thread(new Runnable() {
            public void run() {
                Language language = null;
                // Stays none unless translation succeeds; the callback treats that value as a
                // failure.
                String translatedText = "none";

                // Translator credentials
                Translate.setClientId("YOUR_TRANSLATOR_CLIENT_ID");
                Translate.setClientSecret("YOUR_TRANSLATOR_CLIENT_SECRET");
                Detect.setClientId("YOUR_TRANSLATOR_CLIENT_ID");
                Detect.setClientSecret("YOUR_TRANSLATOR_CLIENT_SECRET");
                try {

                    // Network calls are made only for input that passes ValueChecks; otherwise the
                    // callback gets a null language and none.
                    if (ValueChecks.isNonEmptyValue((Object) inputStr)) {
                        translatedText = Translate.execute(inputStr, Language.ENGLISH);
                        // Runs after Translate, so if Translate throws, the language is never
                        // detected and the text stays none.
                        language = Detect.execute(inputStr);
                    }
                } catch (Exception e) {
                    LOG.setLogLevel(0);
                    LOG.logException(e, "translateString");
                }
                LOG.setLogLevel(0);
                LOG.debug("translatedText:" + translatedText);
                // Locks the same object as setCommand. For example, setCommand(a) then
                // setCommand(b) before a's thread finishes makes target differ from command, so
                // a's result is dropped and only b's is delivered.
                synchronized (VoiceControlPage.this) {
                    if (target == command) {
                        resultCallback.onTranslated(language, translatedText);
                    }
                }

            }
        }).start();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View guideView;
        if (!ValueChecks.isNonEmptyValue(container.getChildAt(position))) {
            guideView = inflater.inflate(R.layout.voice_control_page, null);
            container.addView(guideView, position);
        } else {
            guideView = container.getChildAt(position);
        }
        final TextView tipsTextView = (TextView) guideView
                .findViewById(R.id.voiceControlTip);
        final TextView tipsShortTextView = (TextView) guideView
                .findViewById(R.id.voiceControlShortTip);
        final ToggleButton toggleBtn = (ToggleButton) guideView
                .findViewById(R.id.voiceControlToggleBtn);
        final ImageButton speakBtn = (ImageButton) guideView
                .findViewById(R.id.btnSpeak);
        final RelativeLayout voiceControlLayout = (RelativeLayout) guideView
                .findViewById(R.id.voiceControl);

        speakBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSpeakClick(v);
            }
        });

        // getSetting ignores position and reads the common section, so every page instance sees
        // the same toggle value.
        String toggleStr = getSetting(position,
                "KEY_ENABLE_VOICE_CONTROL");
        // The value is stored as the string true or false; a missing key gives an empty string,
        // which leaves the toggle unchecked.
        final boolean isChecked = toggleStr.equalsIgnoreCase("true");
        toggleBtn.setChecked(isChecked);
        // The speak button stays enabled either way; only the visibility of its layout follows the
        // toggle.
        speakBtn.setEnabled(true);
        setToggleVisibility(isChecked, voiceControlLayout,
                tipsTextView);

        // Attached after setChecked, so restoring the saved state on a fresh view does not write
        // it back to preferences.
        toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                setSetting(position,
                        "KEY_ENABLE_VOICE_CONTROL",
                        "" + isChecked);
                setToggleVisibility(isChecked, voiceControlLayout,
                        tipsTextView);
                LOG.setLogLevel(0);
                LOG.debug("enable:"
                        + isChecked
                        + " "
                        + getSetting(
                        position,
                        "KEY_ENABLE_VOICE_CONTROL"));
            }
        });
        tipsTextView.setText(Html.fromHtml(activity.getResources().getString(
                R.string.voice_control_tip)));
        // Both lists are inserted in their ArrayList toString form, for example [A, B].
        tipsShortTextView.setText(Html.fromHtml(String.format(activity.getResources().getString(R.string.voice_control_short_tip),getRoomNames(),getDeviceNames())));
        // Selected state is what lets a TextView set to marquee ellipsizing scroll; the effect
        // depends on the layout attributes.
        tipsTextView.setSelected(true);
        tipsShortTextView.setSelected(true);
        return guideView;
    }

    /**
     * Shows exactly one of the two views: when enabled the control layout is visible and the tip
     * hidden, otherwise the reverse; INVISIBLE keeps each view's space in the layout.
     */
    private void setToggleVisibility(boolean isEnable,
                                     RelativeLayout voiceControl, TextView layout) {
        int enableStatus;
        int disableStatus;
        if (isEnable) {
            enableStatus = View.VISIBLE;
            disableStatus = View.INVISIBLE;
        } else {
            enableStatus = View.INVISIBLE;
            disableStatus = View.VISIBLE;
        }
        voiceControl.setVisibility(enableStatus);
        layout.setVisibility(disableStatus);
    }

    @Override
    public int getItemPosition(Object object) {
        // Always POSITION_NONE, so every notifyDataSetChanged destroys and re-creates the page,
        // refreshing the names and the toggle state.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void witDidGraspIntent(ArrayList<Object> outcomes, String messageId, Error e) {
        LOG.setLogLevel(0);
        LOG.debug("witDidGraspIntent");
        final GsonBuilder gson = new GsonBuilder();
        gson.setPrettyPrinting();
        Gson parser = gson.create();
        if (e != null) {
            LOG.setLogLevel(0);
            LOG.debug("witDidGraspIntent error:" + e.getLocalizedMessage());
            return;
        }
        // Outcomes are stored on command as pretty-printed JSON before the Toast reads the
        // command's derived fields.
        String jsonOutput = parser.toJson(outcomes);
        command.setOutcome(jsonOutput);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both branches show the same fields; only a result that is not confident adds the
                // retry prompt.
                if (command.isConfidence()) {
                    Toast.makeText(
                            activity,
                            "OriginalVoice     :"
                                    + command.getOriginalVoice()
                                    + "\n"
                                    + "EnglishVoice      :"
                                    + command.getEnglishVoice()
                                    + "\n"
                                    + "isConfidence      :"
                                    + command.isConfidence()
                                    + "\n"
                                    + "VoiceLang         :"
                                    + command.getVoiceLanguage()
                                    + "\n"
                                    + "isControl         :"
                                    + command.isControl()
                                    + "\n"
                                    + "isOn              :"
                                    + command.isOn(null)
                                    + "\n"
                                    + "isAction          :"
                                    + command.isAction()
                                    + "\n"
                                    + "Action            :"
                                    + command.getAction()
                                    + "\n"
                                    + "isDevice          :"
                                    + command.isDevice()
                                    + "\n"
                                    + "Device            :"
                                    + command.getDevice()
                                    + "\n"
                                    + "SuggestedAction   :"
                                    + command.getSuggestedAction()
                                    + "\n"
                                    + "SuggestedDevice   :"
                                    + command.getSuggestedDevice() + "\n",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            activity,
                            "OriginalVoice     :"
                                    + command.getOriginalVoice()
                                    + "\n"
                                    + "EnglishVoice      :"
                                    + command.getEnglishVoice()
                                    + "\n"
                                    + "isConfidence      :"
                                    + command.isConfidence()
                                    + "\n"
                                    + "VoiceLang         :"
                                    + command.getVoiceLanguage()
                                    + "\n"
                                    + "isControl         :"
                                    + command.isControl()
                                    + "\n"
                                    + "isOn              :"
                                    + command.isOn(null)
                                    + "\n"
                                    + "isAction          :"
                                    + command.isAction()
                                    + "\n"
                                    + "Action            :"
                                    + command.getAction()
                                    + "\n"
                                    + "isDevice          :"
                                    + command.isDevice()
                                    + "\n"
                                    + "Device            :"
                                    + command.getDevice()
                                    + "\n"
                                    + "SuggestedAction   :"
                                    + command.getSuggestedAction()
                                    + "\n"
                                    + "SuggestedDevice   :"
                                    + command.getSuggestedDevice()
                                    + "\n\n"
                                    + "We can not recognize your command, Please try again!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        LOG.setLogLevel(0);
        LOG.debug("witDidGraspIntent output: " + command);
    }

    /**
     * Writes the value under the common section, creating that section when it is absent, then
     * saves the whole object; position is not used, and nothing happens when settings failed to
     * load.
     */
    private void setSetting(int position, String key, String value) {
        loadSetting();
        if (ValueChecks.isNonEmptyValue(settings)) {
            try {
                if (!ValueChecks.isNonEmptyValue(settings.optJSONObject("common"))) {
                    settings.putOpt("common", new JSONObject());
                }
                settings.optJSONObject("common").put(key, value);
                LOG.setLogLevel(0);
                LOG.debug("setSetting:" + settings.toString());
            } catch (JSONException e) {
                LOG.setLogLevel(0);
                LOG.logException(e, "setSetting");
            }
            saveSetting();
        }
    }

    /**
     * Reads from the common section, adding it to the cache when absent; returns an empty string
     * for a missing key, and null only when settings are unavailable or a JSON error occurs.
     */
    private String getSetting(int position, String key) {
        loadSetting();
        if (ValueChecks.isNonEmptyValue(settings)) {
            try {
                if (!ValueChecks.isNonEmptyValue(settings.optJSONObject("common"))) {
                    settings.putOpt("common", new JSONObject());
                }
                LOG.setLogLevel(0);
                LOG.debug("getSetting:" + settings.toString());
                String enabled = settings.optJSONObject("common").optString(
                        key);
                return enabled;
            } catch (JSONException e) {
                LOG.setLogLevel(0);
                LOG.logException(e, "setSetting");
            }
        }

        return null;
    }

    /**
     * Replacing command inside the lock makes any translation still running for the previous text
     * drop its result; the new translation starts after the lock is released.
     */
    public void setCommand(String command) {
        LOG.setLogLevel(0);
        LOG.debug("setCommand:" + command);
        synchronized (this) {
            this.command = new VoiceResult(activity.getApplicationContext());
            this.command.setOriginalVoice(command);
        }
        translateText(command);
    }
}
