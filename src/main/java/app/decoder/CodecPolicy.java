/*
 * Holds a decoder's named on/off policies as strings, plus queue and buffer sizes. Subclasses
 * register extra keys in their constructors, and only keys already registered can later be changed
 * through putPolicy.
 */
package app.decoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CodecPolicy {

    protected int decQueueSize = 300;
    protected int bufferSize = 150;
    /**
     * Concurrent map, so policies can be read and updated from different threads; any value other
     * than "enabled", in any case, counts as off.
     */
    protected Map<String, String> policies = new ConcurrentHashMap<>();

    public CodecPolicy() {
        addDisabledPolicy("pb");
        addDisabledPolicy("policy_playback_sync_timestamp");
        addDisabledPolicy("policy_av_sync");
        addDisabledPolicy("POLICY_VIDEO");
        addDisabledPolicy("POLICY_AUDIO");
    }

    public void putPolicy(String policyName, String policyVal) {
        // Unknown names are ignored, so a key must first be registered by addDisabledPolicy or a
        // constructor.
        if (policies.containsKey(policyName)) {
            policies.put(policyName, policyVal);
        }
    }

    public boolean isPolicyEnabled(String policyName) {
        String policyValue = null;
        if (policies.containsKey(policyName)) {
            policyValue = policies.get(policyName);
        }

        return (policyValue != null && policyValue.equalsIgnoreCase("enabled"));
    }

    @Override
    public String toString() {
        return "policies:" + policies.toString()
            + " dec_queue_size:" + decQueueSize
            + " bufferSize:" + bufferSize;
    }

    public void addDisabledPolicy(String key) {
        policies.put(key, "disabled");
    }

    public int getDecQueueSize() {
        return decQueueSize;
    }

    public void setDecQueueSize(int decQueueSize) {
        if (0 != decQueueSize) {
            this.decQueueSize = decQueueSize;
        }
    }

    public void setBufferSize(int bufferSize) {
        // Zero is ignored and the size must stay below the queue size: with the default queue of
        // 300, 299 is accepted but 300 is not.
        if (0 != bufferSize && bufferSize < decQueueSize) {
            this.bufferSize = bufferSize;
        }
    }
}
