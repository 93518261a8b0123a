// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the SDK, and here also the vendor cloud: it keeps every thermostat and structure
 * as a map of fields, takes writes (from its own setters and from the Firebase client for paths
 * under /devices/thermostats/<id>/ and /structures/<id>/), and tells every listener the new
 * lists on the main thread.
 */
public class NestAPI {
    private static NestAPI instance;
    private static Context context;

    public final ThermostatAPI thermostats = new ThermostatAPI(this);
    public final StructureAPI structures = new StructureAPI(this);

    private final Map<String, Map<String, Object>> thermostatData = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> structureData = new LinkedHashMap<>();
    private final List<NestListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> revokedTokens = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setAndroidContext(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static synchronized NestAPI getInstance() {
        if (instance == null) instance = new NestAPI();
        return instance;
    }

    public void addThermostatListener(NestListener.ThermostatListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> deliver(listener));
    }

    public void addStructureListener(NestListener.StructureListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> deliver(listener));
    }

    public void removeListener(NestListener listener) {
        listeners.remove(listener);
    }

    /** The cloud forgets the token; later writes still go through the app's other paths. */
    public void revokeToken(NestToken token, Callback callback) {
        synchronized (this) {
            revokedTokens.add(token.getToken());
        }
        mainHandler.post(callback::onSuccess);
    }

    /**
     * Applies one write at a cloud path such as "/devices/thermostats/t1/hvac_mode". A write to an
     * object that does not exist yet creates it. Returns false for a path outside the two trees.
     */
    public boolean write(String path, Object value) {
        String[] parts = path.replaceAll("^/+", "").split("/");
        Map<String, Map<String, Object>> tree;
        int id;
        if (parts.length == 4 && parts[0].equals("devices") && parts[1].equals("thermostats")) {
            tree = thermostatData;
            id = 2;
        } else if (parts.length == 3 && parts[0].equals("structures")) {
            tree = structureData;
            id = 1;
        } else {
            return false;
        }
        synchronized (this) {
            Map<String, Object> fields = tree.get(parts[id]);
            if (fields == null) {
                fields = new LinkedHashMap<>();
                fields.put(tree == thermostatData ? "device_id" : "structure_id", parts[id]);
                tree.put(parts[id], fields);
            }
            fields.put(parts[id + 1], value);
        }
        notifyListeners();
        return true;
    }

    /** Writes fields of an existing thermostat or structure, then reports to the callback. */
    void update(boolean thermostat, String id, Map<String, Object> values, Callback callback) {
        boolean known;
        synchronized (this) {
            Map<String, Object> fields = (thermostat ? thermostatData : structureData).get(id);
            known = fields != null;
            if (known) fields.putAll(values);
        }
        if (known) notifyListeners();
        if (callback != null) {
            mainHandler.post(() -> {
                if (known) callback.onSuccess();
                else callback.onFailure(new NestException("No such " + (thermostat ? "thermostat" : "structure") + ": " + id));
            });
        }
    }

    private void notifyListeners() {
        mainHandler.post(() -> {
            for (NestListener listener : listeners) deliver(listener);
        });
    }

    private void deliver(NestListener listener) {
        if (!listeners.contains(listener)) return;
        if (listener instanceof NestListener.ThermostatListener) {
            ArrayList<Thermostat> list = new ArrayList<>();
            synchronized (this) {
                for (Map<String, Object> fields : thermostatData.values()) list.add(new Thermostat(fields));
            }
            ((NestListener.ThermostatListener) listener).onUpdate(list);
        }
        if (listener instanceof NestListener.StructureListener) {
            ArrayList<Structure> list = new ArrayList<>();
            synchronized (this) {
                for (Map<String, Object> fields : structureData.values()) list.add(new Structure(fields));
            }
            ((NestListener.StructureListener) listener).onUpdate(list);
        }
    }
}
