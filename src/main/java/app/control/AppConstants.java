package app.control;

/**
 * Constants shared by the app's screens.
 */
public final class AppConstants {
    /** Initial capacity of the per-OPU maps (one entry per gateway of the account). */
    public static final int MAP_CAPACITY = 16;

    private AppConstants() {
    }
}
