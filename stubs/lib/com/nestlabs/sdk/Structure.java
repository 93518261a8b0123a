// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** One home as the cloud holds it: its away state and the ids of its thermostats. */
public class Structure extends CloudObject {
    Structure(Map<String, Object> fields) {
        super(fields);
    }

    public String getAway() {
        return text("away", "home");
    }

    /** The "thermostats" field holds a list of device ids, or one comma-separated text. */
    public List<String> getThermostats() {
        Object value = get("thermostats");
        if (value instanceof List) {
            List<String> ids = new ArrayList<>();
            for (Object id : (List<?>) value) ids.add(String.valueOf(id));
            return ids;
        }
        return value == null || value.toString().isEmpty() ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(value.toString().split(",")));
    }
}
