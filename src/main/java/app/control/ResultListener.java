package app.control;

public interface ResultListener {

    void onConnectionError(int code);

    void onKeepAliveRoundTrip(long roundTripMillis);

    void onMediaLinkChanged(String agentUid, int linkState);

    void onMediaError(String agentUid, String code);

    void onLoggedIn();

    void onNamedPair(String key, String value);
}
