/*
 * Registers "fd" as a known key that starts disabled.
 */
package app.decoder;

public class FrameDropOffPolicy extends CodecPolicy {
    public FrameDropOffPolicy() {
        super();
        policies.put("fd", "disabled");
    }
}
