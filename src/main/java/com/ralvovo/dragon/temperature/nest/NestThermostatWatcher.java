/*
 * Forwards Nest updates about one thermostat, identified by the device id passed to the
 * constructor, to a ThermostatCallback. start registers a structure listener and a thermostat
 * listener with the NestModel singleton, and stop removes those same two listener objects.
 * Structure updates report the away mode of each structure whose thermostat list contains the
 * device id. Thermostat updates pass on the thermostat whose id matches, or null when the update
 * list is empty.
 */
package com.ralvovo.dragon.temperature.nest;

import com.nestlabs.sdk.NestListener;
import com.nestlabs.sdk.Structure;
import com.nestlabs.sdk.Thermostat;
import com.ralvovo.dragon.device.item.NestModel;

import java.util.ArrayList;

/**
 * Thermostat watcher for Nest thermostat.
 *
 */
@Deprecated
public class NestThermostatWatcher implements ThermostatWatcher {
    private ThermostatCallback callback;
    private String deviceId;
    /**
     * Shared singleton taken at field initialization; every registration and removal goes through
     * it.
     */
    private NestModel deviceManager = NestModel.getInstance();

    public NestThermostatWatcher(ThermostatCallback callback, String deviceId) {
        this.callback = callback;
        this.deviceId = deviceId;
    }

    /**
     * The listener reads deviceId and callback only when an update arrives, so it sees the values
     * the constructor set.
     */
    private NestListener.StructureListener structureListener = new NestListener.StructureListener() {

        @Override
        public void onUpdate(final ArrayList<Structure> structures) {
            // Ignore updates without any structure.
            if (structures.isEmpty()) {
                return;
            }

            for (final Structure structure : structures) {
                // Only update the state of specified thermostat.
                if (!structure.getThermostats().contains(deviceId)) {
                    continue;
                }
                // If several structures list the same device, the callback runs once for each of
                // them, in list order.
                callback.onAwayModeChanged(structure.getAway());
            }
        }
    };

    private NestListener.ThermostatListener thermostatListener = new NestListener.ThermostatListener() {

        @Override
        public void onUpdate(final ArrayList<Thermostat> thermostats) {
            // Handle when thermostat is not available.
            if (thermostats.isEmpty()) {
                // An empty list is reported as null, which the callback's nullable parameter
                // allows.
                callback.onThermostatChanged(null);
                return;
            }

            for (final Thermostat thermostat : thermostats) {
                // Only update the state of specified thermostat.
                if (!thermostat.getDeviceId().equals(deviceId)) {
                    continue;
                }
                callback.onThermostatChanged(thermostat);
            }
        }
    };

    @Override
    public void start() {
        deviceManager.addStructureListener(structureListener);
        deviceManager.addThermostatListener(thermostatListener);
    }

    @Override
    public void stop() {
        // The listeners are fields, so these are the exact instances added in start, and the same
        // objects are reused across start and stop cycles.
        deviceManager.removeStructureListener(structureListener);
        deviceManager.removeThermostatListener(thermostatListener);
    }
}
