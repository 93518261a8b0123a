// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import java.util.HashMap;
import java.util.Map;

/** A snapshot of one object's fields in the cloud. */
abstract class CloudObject {
    private final Map<String, Object> fields;

    CloudObject(Map<String, Object> fields) {
        this.fields = new HashMap<>(fields);
    }

    Object get(String key) {
        return fields.get(key);
    }

    String text(String key, String missing) {
        Object value = fields.get(key);
        return value == null ? missing : value.toString();
    }

    boolean flag(String key) {
        Object value = fields.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    double number(String key) {
        Object value = fields.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
