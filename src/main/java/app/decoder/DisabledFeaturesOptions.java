/*
 * CodecPolicy that sets the "dc" and "fd" entries to "disabled" at construction.
 */
package app.decoder;

public class DisabledFeaturesOptions extends CodecPolicy {

	public DisabledFeaturesOptions() {
		policies.put("dc", "disabled");
		policies.put("fd", "disabled");
	}

}
