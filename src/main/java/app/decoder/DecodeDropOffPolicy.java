/*
 * Adds "dc" and "fd" as known keys, both starting disabled.
 */
package app.decoder;

public class DecodeDropOffPolicy extends CodecPolicy {
    public DecodeDropOffPolicy() {
        super();
        policies.put("dc", "disabled");
        policies.put("fd", "disabled");
    }
}
