package app.control;

/**
 * Each method carries a single status value of the type in its signature.
 */
public interface StatusCallback {
    void onCount(int count);

    void onMessage(String message);

    void onError(String error);

    void onResult(String result);

    void onToggle(boolean enabled);

    void onVerified();

    void onFlag(boolean flag);

    void onIndex(int index);
}
