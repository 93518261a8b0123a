// Stand-in for the RTP packet sender of the libstreaming fork the app was built with (media.stream.transport.sender),
// which no registry serves: the session's packetizer fills a buffer with one RTP packet (12-byte header, then the
// payload) and commits it; a subclass sends the committed packet its own way.
package media.stream.transport.sender;

import java.net.DatagramPacket;

public abstract class PacketSender {
    /** One buffer per packet slot; packets[i] wraps buffers[i] with the committed length. */
    protected byte[][] buffers;
    protected DatagramPacket[] packets;
    /** The slot being filled, and sent by sendPacket. */
    protected int index;

    private void allocate() {
        if (buffers == null) {
            int count = getBufferCount();
            int size = getBufferSize();
            buffers = new byte[count][size];
            packets = new DatagramPacket[count];
            for (int i = 0; i < count; i++) {
                packets[i] = new DatagramPacket(buffers[i], size);
            }
        }
    }

    /** The buffer of the current slot, to be filled before commitBuffer. */
    public synchronized byte[] requestBuffer() {
        allocate();
        return buffers[index];
    }

    /** Sends the current slot's first length bytes and moves on to the next slot. */
    public synchronized void commitBuffer(int length) {
        allocate();
        packets[index].setLength(length);
        sendPacket();
        index = (index + 1) % buffers.length;
    }

    public int getMaxPacketSize() {
        return getBufferSize();
    }

    protected abstract void sendPacket();

    protected abstract int getBufferSize();

    protected abstract int getBufferCount();
}
