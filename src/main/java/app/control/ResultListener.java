package app.control;

public interface ResultListener {

    void onConnectionError(int code);

    void onKeepAliveRoundTrip(long roundTripMillis);

    void onNamedIntValue(String key, int value);

    void onNamedValue(String key, String value);

    void onLoggedIn();

    void onNamedPair(String key, String value);
}
