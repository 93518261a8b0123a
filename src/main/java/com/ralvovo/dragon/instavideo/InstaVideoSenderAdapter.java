package com.ralvovo.dragon.instavideo;

import media.stream.transport.sender.PacketSender;
import media.stream.transport.sender.SenderAdapter;

/**
 * Gives the camera session InstaVideoPacketSender as its video sender, so the H.264 packets go to the
 * share targets through the media manager.
 */
public class InstaVideoSenderAdapter implements SenderAdapter {
    private final InstaVideoPacketSender videoSender;

    public InstaVideoSenderAdapter(InstaVideoPacketSender videoSender) {
        this.videoSender = videoSender;
    }

    @Override
    public PacketSender getVideoSender() {
        return videoSender;
    }
}
