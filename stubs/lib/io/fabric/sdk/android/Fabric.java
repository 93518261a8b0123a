// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no registry serves. Crash reporting goes
// nowhere here: with() only keeps the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
	private static Fabric singleton;
	private final List<Kit> kits;

	private Fabric(List<Kit> kits) {
		this.kits = kits;
	}

	public static Fabric with(Context context, Kit... kits) {
		singleton = new Fabric(Arrays.asList(kits));
		return singleton;
	}

	public static boolean isInitialized() {
		return singleton != null;
	}
}
