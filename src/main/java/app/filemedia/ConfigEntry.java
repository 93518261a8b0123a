/*
 * Holds one configuration record for a uid: a type, an optional config string, an enabled flag,
 * the creation time and a sequence stamp that starts at the creation time and is restamped on each
 * setType.
 */
package app.filemedia;

public class ConfigEntry {

    private String  uid;
    private int     type;
    private String  config;
    private long    sequence;
    private long    createdAt;
    private boolean enabled;

    /**
     * Package-private; enabled starts true, and config stays null unless the three-argument
     * constructor sets it.
     */
    ConfigEntry(String uid, int type) {
        super();
        this.uid = uid;
        this.type = type;
        this.createdAt = System.currentTimeMillis();
        this.sequence = createdAt;
        enabled = true;
    }

    public String getUid() {
        return uid;
    }

    public String getConfig() {
        return config;
    }

    public long getSequence() {
        return sequence;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    public void setType(int type) {
        this.type = type;
        this.sequence = System.currentTimeMillis();
    }

    /**
     * Changing the config leaves sequence untouched.
     */
    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Behaves like the two-argument constructor, then sets the config. sequence holds the time of
     * the last type change.
     */
    ConfigEntry(String uid, int type, String config) {
        this(uid, type);
        this.config = config;
    }
}
