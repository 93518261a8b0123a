package com.ralvovo.nettouch;

/**
 * What NettouchManager hands the conference screens: commands, presenter audio, webcam frames and
 * desktop image tiles.
 */
public interface NettouchNotifier {
    void updateCmd(NettouchCommand cmd);

    void updateAudio(byte[] data, int length, int timeStamp);

    void updateVideo(byte[] data, int length);

    void updateImage(int encType, byte[] data, int length, int x, int y, int width, int height);
}
