/*
 * Callbacks reporting connect, disconnect and error events per camera string.
 */
package com.ralvovo.dragon.media;

public interface ConnectionListener {
    void onConnected(String camera);

    void onDisconnected(String camera);

    void onError(String camera);
}
