/*
 * Lets a voice command pick a security system or one of its sensors by spoken name and then act on
 * it: toggle a switch or lock, set a dimmer level, toggle a garage opener, or change the system's
 * arm state. Selecting and acting are separate calls that share the currentSystem and
 * currentDevice fields, so a select method must succeed before applyToSelectedDevice or setArmMode
 * does anything. Names are matched case-insensitively against the systems DeviceManager returns,
 * and commands go out through SensorDataManager or ApiClient.
 */
package com.ralvovo.dragon.VoiceControl;

import android.content.Context;

import app.control.ApiClient;
import app.control.DeviceManager;
import app.control.SensorDataManager;

import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ArmStatusController {
    private static final String logTag = "a";

    private static BoxLogger logger = BoxLogger.getInstance(logTag, 3);

    /**
     * Both managers are fetched in the constructor, and every send below still checks securityApi
     * with ViewUtils.isNonEmpty first.
     */
    private SensorDataManager securityApi = null;
    private DeviceManager systemApi = null;
    /**
     * Set together with currentDevice by the select methods; setSystem(null) clears both.
     */
    private Device currentSystem;
    private SensorInfo currentDevice;

    /**
     * The fields are still null when this runs, so both checks pass and the singletons are fetched
     * for each new instance.
     */
    public ArmStatusController(Context context) {
        if (!ViewUtils.isNonEmpty(systemApi)) {
            systemApi = DeviceManager.getInstance();
        }

        if (!ViewUtils.isNonEmpty(securityApi)) {
            securityApi = SensorDataManager.getInstance();
        }
    }

    /**
     * Maps the selected sensor to a device type by testing its kind in a fixed order, where the
     * first test that matches wins, then sends one control command for that type. DeviceVoiceLevel
     * is used only for dimmers, and types with no case in the switch send nothing.
     */
    private void controlAutoDevice(String DeviceVoiceLevel) {
        if (ViewUtils.isNonEmpty(currentDevice)) {
            DataKey deviceType = DataKey.AUTO_DEVICE_UNKNOWN;

            if (currentDevice.isSwitch()) {
                deviceType = DataKey.AUTO_DEVICE_SWITCH;
            } else if (currentDevice.isDimmer()) {
                deviceType = DataKey.AUTO_DEVICE_DIMMER;
            } else if (currentDevice.isCurtain()) {
                deviceType = DataKey.AUTO_DEVICE_CURTAIN;
            } else if (currentDevice.isDoorLock()) {
                deviceType = DataKey.AUTO_DEVICE_DOOR_LOCK;
            } else if (currentDevice.isWifiGarageOpener()) {
                deviceType = DataKey.AUTO_DEVICE_DOOR_OPENER;
            }

            switch (deviceType) {
                case AUTO_DEVICE_SWITCH_IPCAM:
                    if (ViewUtils.isNonEmpty(securityApi)) {
                        securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "GPIO", "255");
                    }
                    break;
                case AUTO_DEVICE_SWITCH:

                    // Toggle: a current value of "0" sends "255" and any other value sends "0", so
                    // a switch reporting "255" is set to "0".
                    if ((currentDevice.getValue()).equals("0")) {
                        if (ViewUtils.isNonEmpty(securityApi))
                        securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "SWITCH", "255");
                    } else {
                        if (ViewUtils.isNonEmpty(securityApi))
                        securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "SWITCH", "0");
                    }

                    break;
                case AUTO_DEVICE_DIMMER:
                    // The level is forwarded as given, e.g. "50", only when ViewUtils.isDecimal
                    // accepts it; otherwise the dimmer is left alone.
                    if (ViewUtils.isDecimal(DeviceVoiceLevel)) {
                        if (ViewUtils.isNonEmpty(securityApi))
                        securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "SWITCH", DeviceVoiceLevel);
                    }
                    break;
                case AUTO_DEVICE_DOOR_LOCK:
                    if ((currentDevice.getValue()).equals("0")) {
                        if (ViewUtils.isNonEmpty(securityApi))
                        securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "LOCK", "255");
                    } else {
                        if (ViewUtils.isNonEmpty(securityApi))
                        securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "LOCK", "0");
                    }
                    break;
                // The opener gets the same TOGGLE "1" command whatever its current state.
                case AUTO_DEVICE_DOOR_OPENER:
                    if (ViewUtils.isNonEmpty(securityApi))
                    securityApi.sendControl(currentSystem.getAddress(), currentDevice.getSensorId(), "TOGGLE", "1");
                    break;
            }

        }
    }

    /**
     * Returns true on the first system whose firmware string equals name, ignoring case, and makes
     * that system current. With no match the current selection is left unchanged.
     */
    public boolean selectSystemByName(String name) {
        List<Device> systems = systemApi.getFilteredOpus();
        for (Device system : systems) {
            if (system.getFirmware().equalsIgnoreCase(name)) {
                setSystem(system);
                return true;
            }

        }
        return false;
    }

    /**
     * Tries each candidate in turn, and each hit replaces the selection, so the last matching name
     * wins. The result has three states: true for exactly one hit, false for none, null for
     * several. For example, ["hall", "porch"] with both matching gives counter 2, returns null,
     * and leaves porch's sensor selected.
     */
    public Boolean selectDevicesByNames(ArrayList<String> candidates) {
        int counter = 0;
        for (String name : candidates) {
            if(selectDeviceByName(name)) counter++;
        }
        if(counter == 1) return true;
        else if(counter == 0) return false;
        else return null;
    }

    public void applyToSelectedDevice(String DeviceLevel) {
        if (ViewUtils.isNonEmpty(currentDevice)) {
            controlAutoDevice(DeviceLevel);
        }

    }

    /**
     * Uses the same three-state counting as selectDevicesByNames, applied to system names; after
     * several hits the last matching system stays selected.
     */
    public Boolean selectSystemsByNames(ArrayList<String> candidates) {
        int counter = 0;
        for (String name : candidates) {
            if(selectSystemByName(name)) counter++;
        }
        if(counter == 1) return true; // single
        else if(counter == 0) return false; // none
        else return null; // multiple
    }

    /**
     * Scans every channel of every system and skips channels that are not SensorInfo. The first
     * sensor whose display name equals name, ignoring case, becomes the current device, and its
     * own system becomes current so later commands go to that unit's address.
     */
    public boolean selectDeviceByName(String name) {
        List<Device> systems = systemApi.getFilteredOpus();
        for (Device system : systems) {
            List<?> devices = system.getChannels();
            for (Object channel : devices) {
                SensorInfo sensor = null;
                if (channel instanceof SensorInfo) {
                    sensor = (SensorInfo) channel;
                }
                if (ViewUtils.isNonEmpty(sensor) && sensor.getDisplayName().equalsIgnoreCase(name)) {
                    setSystem(system);
                    setDevice(sensor);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns this for chaining. A null system clears both selections so no command can target a
     * sensor of a system that is gone; a non-null one leaves currentDevice as it was.
     */
    public ArmStatusController setSystem(Device sys) {
        if (ViewUtils.isNonEmpty(sys)) {
            this.currentSystem = sys;
        } else {
            this.currentSystem = null;
            this.currentDevice = null;
        }
        return this;
    }

    private ArmStatusController setDevice(SensorInfo sensor) {
        if (ViewUtils.isNonEmpty(sensor)) {
            this.currentDevice = sensor;
        } else {
            this.currentDevice = null;
        }
        return this;
    }

    public boolean hasSystem() {
        return ViewUtils.isNonEmpty(currentSystem);
    }

    /**
     * Sends only when a system is selected and its isEnabled() reports false; the PIN passed on is
     * always null here.
     */
    public void setArmMode(int mode) {
        if (hasSystem() && !currentSystem.isEnabled()) {
            sendArmCommand(mode, currentSystem.getAddress(), null);
        }

    }

    /**
     * Maps the mode to a request: 0 sends arm status "1", 1 sends "2", 2 disarms, and any other
     * value sends nothing. Failures are logged under "setArmStatus" and not rethrown, so the
     * caller gets no signal.
     */
    private void sendArmCommand(int Value, String systemAddress, String pinCode) {
        switch (Value) {
            case 0:
                try {
                    ApiClient.getInstance().setArmStatus(systemAddress, "1", pinCode);
                } catch (Exception e) {
                    logger.logException(e, "setArmStatus");
                }
                break;
            case 1:
                try {
                    ApiClient.getInstance().setArmStatus(systemAddress, "2", pinCode);
                } catch (Exception e) {
                    logger.logException(e, "setArmStatus");
                }
                break;
            case 2:
                try {
                    ApiClient.getInstance().disarm(systemAddress, pinCode);
                } catch (Exception e) {
                    logger.logException(e, "setArmStatus");
                }
                break;
        }
    }

}
