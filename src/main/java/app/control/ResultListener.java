package app.control;

public interface ResultListener {

    void onIntValue(int argValue);

    void onLongValue(long argValue);

    void onNamedIntValue(String key, int value);

    void onNamedValue(String key, String value);

    void onCleared();

    void onNamedPair(String key, String value);
}
