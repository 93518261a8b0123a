/*
 * Classifies a packet as a key frame from the low five bits of payload byte 4, the NAL unit type
 * when the payload begins with a four-byte start code. Types 5, 7 and 8 count as key frames. A
 * null packet, or a payload of 4 bytes or fewer, never does.
 */
package app.decoder;

import app.proto.packet.PacketHeader;

public class KeyFrameDetector {
	private H264Decoder decoder;

	public KeyFrameDetector(H264Decoder decoder) {
		this.decoder = decoder;
		System.out
				.print("C4miHBRDecoderH264PeeperLite(" + decoder + ") init\n");
	}

	public boolean isKeyFrame(PacketHeader packet) {
		boolean isKeyFrame = false;
		if (packet == null) {
			return false;
		}
		byte[] payload = packet.getPayload();
		if (payload == null || payload.length <= 4) {
			return false;
		}

		int newNal = payload[4] & 0x1f;
		switch (newNal) {
		case 5: // IDR
			isKeyFrame = true;
			break;
		case 7: // SPS
			isKeyFrame = true;
			break;
		case 8: // PPS
			isKeyFrame = true;
			break;
		}
		return isKeyFrame;
	}

}
