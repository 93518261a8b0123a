// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import java.util.HashMap;
import java.util.Map;

/** Writes to one structure (home). */
public class StructureAPI {
    private final NestAPI api;

    StructureAPI(NestAPI api) {
        this.api = api;
    }

    public void setAway(String id, String away, Callback callback) {
        Map<String, Object> values = new HashMap<>();
        values.put("away", away);
        api.update(false, id, values, callback);
    }
}
