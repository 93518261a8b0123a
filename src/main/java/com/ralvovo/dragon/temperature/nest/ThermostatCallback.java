package com.ralvovo.dragon.temperature.nest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nestlabs.sdk.Thermostat;

/**
 * Receiver of thermostat changes.
 * 
 */
public interface ThermostatCallback {
    /**
     * Update thermostat data.
     * 
     * @param thermostat The thermostat to be updated.
     */
    public void onThermostatChanged(@Nullable Thermostat thermostat);

    /**
     * Update away mode.
     * 
     * @param awayMode Away mode of the structure.
     */
    public void onAwayModeChanged(@NonNull String awayMode);
}
