// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import java.util.ArrayList;

/** A listener for the cloud's data; each update carries the whole current list. */
public interface NestListener {
    interface ThermostatListener extends NestListener {
        void onUpdate(ArrayList<Thermostat> thermostats);
    }

    interface StructureListener extends NestListener {
        void onUpdate(ArrayList<Structure> structures);
    }
}
