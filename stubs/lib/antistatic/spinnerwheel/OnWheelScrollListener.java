// Stand-in for the android-spinnerwheel library (antistatic.spinnerwheel), which no registry serves.
// Called members only, written from the app's callers.
package antistatic.spinnerwheel;

/** Told when the user starts and stops turning a wheel. */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
