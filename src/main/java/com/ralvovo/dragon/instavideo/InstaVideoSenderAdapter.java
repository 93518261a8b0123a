package com.ralvovo.dragon.instavideo;

import media.stream.transport.sender.PacketSender;
import media.stream.transport.sender.SenderAdapter;

/**
 * Gives the camera session InstaVideoSender2 as its video sender, so the H.264 packets go to the
 * share targets through the media manager.
 */
public class InstaVideoSenderAdapter implements SenderAdapter {
    private final InstaVideoSender2 videoSender;

    public InstaVideoSenderAdapter(InstaVideoSender2 videoSender) {
        this.videoSender = videoSender;
    }

    @Override
    public PacketSender getVideoSender() {
        return videoSender;
    }
}
