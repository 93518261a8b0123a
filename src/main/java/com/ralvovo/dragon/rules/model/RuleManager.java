/*
 * Keeps the in-memory list of rules for the UI and connects it to app.control.RuleManager, which
 * it observes for packets. register subscribes and also requests scenes, requestRules asks for the
 * list, and update parses a RULES packet into RuleItem objects, replaces the list and reports
 * through the callback with code 1, while a DELETE_RULE_ACK packet reports code 2 with the rule
 * id. addRule, updateRule and removeRule change the list locally under a lock shared by all
 * instances; removeRule also asks the backend to delete the rule, and pushRule sends a rule to be
 * saved.
 */
package com.ralvovo.dragon.rules.model;

import android.text.TextUtils;

import app.control.SceneManager;

import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * This class manages the "RULE" in data scope.
 */
public class RuleManager implements Observer {
    /**
     * While this is null, update skips both RULES and DELETE_RULE_ACK packets.
     */
    private RuleCallback callback;
    /**
     * Replaced as a whole by setRules on each RULES packet, so indexes used by callers refer to
     * the latest received list plus any local additions.
     */
    private ArrayList<RuleItem> rules = new ArrayList<>();
    /**
     * Static, so every instance of this class synchronizes on the same monitor.
     */
    private static final Object lock = new Object();

    public void setCallback(RuleCallback callback) {
        this.callback = callback;
    }

    /**
     * Removes by position; an out-of-range index returns false without touching the list. Only a
     * rule whose id is not "0" is sent to the backend for deletion, and the acknowledgement for it
     * later arrives in update as DELETE_RULE_ACK.
     */
    public boolean removeRule(int index) {
        synchronized (lock) {
            if (rules == null || rules.isEmpty() || index >= rules.size() || index < 0) {
                return false;
            }

            RuleItem removed = null;
            try {
                removed = rules.remove(index);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (removed != null) {
                if (!"0".equals(removed.getRuleId())) {
                    app.control.RuleManager.getInstance().deleteRule(removed.getRuleId());
                }
            }
            return removed != null;
        }
    }

    public int getRuleCount() {
        synchronized (lock) {
            return rules.size();
        }
    }

    /**
     * Requesting scenes here lets RuleFormatter resolve scene names for rules whose action targets
     * a scene.
     */
    public void register() {
        SceneManager.INSTANCE.requestScenes();
        app.control.RuleManager.getInstance().addObserver(this);
    }

    public void unregister() {
        app.control.RuleManager.getInstance().deleteObserver(this);
    }

    /**
     * Handles packets from RuleManager. Other argument types and group names are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Each packet is logged in full before dispatch; group names other than the two cases fall
        // through the switch and are ignored.
        if (arg instanceof Packet) {
            Packet packet = (Packet) arg;
            String groupName = packet.getGroupName();
            Logger.log("update() gn:%s:%s", groupName, packet.getKeyValues().toString());
            switch (groupName) {
                case "RULES": {
                    // With no callback the packet is dropped and the stored list keeps its
                    // previous contents.
                    if (callback != null) {
                        ArrayList<RuleItem> rules = new ArrayList<>();
                        try {
                            // Items arrive as a flat key/value sequence, and each RULE_ID closes
                            // the rule being built. A rule is kept only if its id is not "0" and
                            // it had no unknown trigger or action, e.g. RULE_ID=5, TRIGGER=MOTION,
                            // RULE_ID=6, TRIGGER=BOGUS yields only rule 5.
                            List<KeyValueItem> items = packet.getKeyValues().getItems();
                            RuleItem rule = new RuleItem();
                            boolean ignore = false;
                            for (KeyValueItem item : items) {
                                String key = item.getKey();
                                String value = item.getValue();
                                Logger.log("key/value: " + key + " " + value);
                                switch (key) {
                                    case "RULE_ID":    // a RULE_ID starts the next rule
                                        if (!rule.getRuleId().equals("0") && !ignore) {
                                            rules.add(rule);
                                        }
                                        rule = new RuleItem();
                                        // Resetting the flag keeps a rejected rule from also
                                        // dropping the rule that follows it.
                                        ignore = false;
                                        rule.setRuleId(value);
                                        break;
                                    case "START_AFTER":
                                        // A non-numeric START_AFTER throws NumberFormatException,
                                        // which is caught outside the loop and ends parsing; rules
                                        // collected before it are still stored and reported.
                                        rule.setStartAfter(Integer.parseInt(value));
                                        break;
                                    case "STATUS":
                                        rule.setEnabled("1".equalsIgnoreCase(value));
                                        break;
                                    case "TRIGGER": {
                                        try {
                                            rule.setTrigger(RuleItem.Trigger.valueOf(value));
                                        } catch (Exception e) {
                                            // an unknown trigger keeps the rule from being added
                                            ignore = true;
                                        }
                                    }
                                    break;
                                    case "ACTION": {
                                        try {
                                            rule.setAction(RuleItem.ActionType.valueOf(value));
                                        } catch (Exception e) {
                                            // an unknown action keeps the rule from being added
                                            ignore = true;
                                        }
                                    }
                                    break;
                                    case "TRIGGER_DEVICE_TYPE":
                                        // Device types are matched case-insensitively on their
                                        // string value; with no match the rule's device type is
                                        // left unset.
                                        for (RuleItem.DeviceType deviceType : RuleItem.DeviceType.values()) {
                                            if (deviceType.getValue().equalsIgnoreCase(value)) {
                                                rule.setTriggerDeviceType(deviceType);
                                            }
                                        }
                                        break;
                                    case "TRIGGER_DEVICE_UID":
                                        rule.setTriggerDeviceId(value);
                                        break;
                                    case "TRIGGER_OPTIONS":
                                        rule.setTriggerOptions(value);
                                        break;
                                    case "ACTION_DEVICE_TYPE":
                                        for (RuleItem.DeviceType deviceType : RuleItem.DeviceType.values()) {
                                            if (deviceType.getValue().equalsIgnoreCase(value)) {
                                                rule.setActionDeviceType(deviceType);
                                            }
                                        }
                                        break;
                                    case "ACTION_DEVICE_UID":
                                        rule.setActionDeviceId(value);
                                        break;
                                    case "INDEX":
                                        // An empty INDEX keeps whatever action index the rule
                                        // already has.
                                        if (!(TextUtils.isEmpty(value))) {
                                            rule.setActionIndex(value);
                                        }
                                        break;
                                    default:
                                        Logger.log("-- Unexpected key / value :" + key + " " + value);
                                }


                            }

                            // add the last rule
                            if (!rule.getRuleId().equals("0") && !ignore) {
                                rules.add(rule);
                            }
                        } catch (NumberFormatException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // The list is replaced even when parsing stopped early, so callers may
                        // receive a partial list.
                        setRules(rules);
                        // Code 1 carries the same list object that is now held in rules.
                        callback.onResult(1, rules);
                    }
                    break;
                }

                case "DELETE_RULE_ACK": {
                    // The id from the acknowledgement is passed on with code 2 so the UI can match
                    // it to the removed rule.
                    String id = packet.lookupValue("RULE_ID");
                    if (callback != null) {
                        callback.onResult(2, id);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it are seen by this
     * manager.
     */
    public ArrayList<RuleItem> getRules() {
        synchronized (lock) {
            Logger.log("getRules: %s", rules);
            return rules;
        }
    }

    private void setRules(ArrayList<RuleItem> rules) {
        synchronized (lock) {
            this.rules = rules;
        }
    }

    /**
     * Returns null instead of throwing for an out-of-range index.
     */
    public RuleItem getRule(int index) {
        synchronized (lock) {
            RuleItem rule = null;
            try {
                rule = rules.get(index);
            } catch (Exception e) {
            }
            return rule;
        }
    }

    public void requestRules() {
        app.control.RuleManager.getInstance().requestRules();
    }

    /**
     * Only sends the rule for saving; the local list is not changed here, so callers add or update
     * it separately.
     */
    public void pushRule(RuleItem rule) {
        if (rule != null) {
            try {
                app.control.RuleManager.getInstance().saveRule(rule);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.log("Argument of get geofence is invalid, request skipped.");
        }
    }

    /**
     * functionCode 1 comes with the parsed rule list and 2 with a deleted rule id, as sent by
     * update.
     */
    public interface RuleCallback {
        void onResult(int functionCode, Object object);
    }

    /**
     * Appends locally only and returns the new rule's index, e.g. 3 when the list held three
     * rules; nothing is sent to the backend.
     */
    public int addRule(RuleItem newItem) {
        synchronized (lock) {
            rules.add(newItem);
            return rules.size() - 1;
        }
    }

    /**
     * Copies item's fields into the stored rule in place, so a reference obtained earlier from
     * getRule sees the change; the result is what copyFrom returns.
     */
    public boolean updateRule(int index, RuleItem item) {
        synchronized (lock) {
            if (index >= rules.size() || index < 0 || item == null) {
                Logger.log("Arguments error %d/%s", index, item);
                return false;
            }
            RuleItem dst = rules.get(index);
            return dst.copyFrom(item);
        }
    }
}
