// Stand-in for the android-spinnerwheel library (antistatic.spinnerwheel), which no registry serves.
// Called members only, written from the app's callers.
package antistatic.spinnerwheel;

/** Told when a wheel's current item changes. */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
