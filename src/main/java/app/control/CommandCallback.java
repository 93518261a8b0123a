package app.control;

import com.ralvovo.dragon.wear.state.ConnectionState;

public interface CommandCallback {

    void onEvent(String mid, ConnectionState state, String message);

    void onStateChanged(boolean disconnected, boolean connected, String state);
}
