package com.ralvovo.dragon.temperature.nest;

/**
 * Thermostat watcher for listening thermostat changes.
 * 
 */
public interface ThermostatWatcher {
    /**
     * Implementations begin delivering changes here; stop() ends delivery.
     */
    public void start();

    public void stop();
}
