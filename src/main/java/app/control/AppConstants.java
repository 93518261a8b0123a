package app.control;

/**
 * Sizes shared by the control layer and its screens.
 */
public final class AppConstants {

	/** Initial capacity of the per-OPU maps (one entry per OPU of the account). */
	public static final int MAP_CAPACITY = 16;

	private AppConstants() {
	}
}
