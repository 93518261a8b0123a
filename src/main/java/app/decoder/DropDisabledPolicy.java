/*
 * Registers "fd" as a known key that starts disabled.
 */
package app.decoder;

/**
 * drop disable policy
 */
public class DropDisabledPolicy extends CodecPolicy {
    public DropDisabledPolicy() {
        super();
        policies.put("fd", "disabled");
    }
}
