/*
 * Expands each packet's payload into PCM samples with MuLawCodec and writes the result back into
 * the same packet, so the BaseDecoder pipeline that calls canDecode passes on the expanded bytes.
 * The executor hooks and setListener do nothing. Every packet counts as a key frame, and the
 * decoder always reports itself ready.
 */
package app.decoder;

import app.filemedia.AckReceiver;
import app.filemedia.AudioConfigParams;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.utils.FileUtils;

import java.util.concurrent.BlockingQueue;

public class CompressedDecoder extends BaseDecoder {

	// ///////////////////////////////////////////////////
	// Constants & Defines Section
	// ///////////////////////////////////////////////////

	public static final String CODEC_NAME = CodecTypes.codecNameFromId(0);

	// ///////////////////////////////////////////////////
	// Interface/Layer Section
	// ///////////////////////////////////////////////////

	public CompressedDecoder(AckReceiver ackReceiver, int playbackStreamType) {
		super(CODEC_NAME, ackReceiver, playbackStreamType);
	}

	public CompressedDecoder(AckReceiver appSession, int stream,
			CodecPolicy codecPolicy) {
		super(CODEC_NAME, appSession, stream, codecPolicy);
	}

	@Override
	protected boolean canDecode(PacketHeader packet) {
		// A null packet, or one whose payload is null or empty, is rejected and left unchanged.
		if (packet == null) {
			return false;
		}

		byte[] payload = packet.getPayload();
		byte[] pcmPayload = null;
		if (payload != null && payload.length > 0) {
			// The expanded shorts are turned back into bytes so the packet keeps a byte payload.
			// The length is then taken from the converted array, not kept from the original
			// packet.
			short[] shorts = MuLawCodec.expand(payload);
			pcmPayload = FileUtils.shortsToBytes(shorts);
			packet.setPayload(pcmPayload);
			packet.setLength(pcmPayload.length);
			return true;
		}

		return false;
	}

	// executed before run()
	@Override
	protected void onBeforeExecute(Thread t, BlockingQueue<Runnable> q,
			Runnable r) {
	}

	// executed after run()
	@Override
	protected void onAfterExecute(BlockingQueue<Runnable> q, Runnable r,
			Throwable t) {
	}

	public void setListener(AudioConfigParams listener) {
	}

	@Override
	public boolean decodeFrame(PacketHeader packet) {
		return false;
	}

	@Override
	public int getProfile() {
		return 0;
	}

	@Override
	public boolean isKeyFrame(PacketHeader packet) {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
