// Stand-in for the sender hook of the libstreaming fork the app was built with (media.stream.transport.sender),
// which no registry serves: what a Session sends each stream's packets to instead of an RTP socket.
package media.stream.transport.sender;

public interface SenderAdapter {
    /** The sender of the video stream; null leaves the session unable to stream. */
    PacketSender getVideoSender();
}
