/*
 * Decodes each packet's G.726 payload through a native G726Wrapper into a reusable PCM byte
 * buffer, then points the packet at that buffer. The wrapper is built from the bit size by either
 * constructor before any decoding happens. canDecode grows the shared buffer when needed and
 * notifies the base class before and after each decode. It reports success only when the decoded
 * length is positive. Readiness means the wrapper exists, and no packet is ever treated as a key
 * frame.
 */
package app.decoder;

import app.filemedia.AckReceiver;
import app.filemedia.AudioConfigParams;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.natives.avcodec.G726Wrapper;

import java.util.concurrent.BlockingQueue;

/**
 * Decodes G.726 stuff using C based libraries via JNI.
 *
 */
@Deprecated
public class G726Decoder extends BaseDecoder {

	// ///////////////////////////////////////////////////
	// Constants & Defines Section
	// ///////////////////////////////////////////////////

	public static final String CODEC_NAME = CodecTypes.codecNameFromId(117);

	private static BoxLogger LOG = BoxLogger.getInstance(CODEC_NAME, 3);

	// ///////////////////////////////////////////////////
	// Data Section
	// ///////////////////////////////////////////////////

	private G726Wrapper codec;

	// Reusable Byte Buffer, sized to 8 times the payload length
	private byte[] pcmBuffer;

	// ///////////////////////////////////////////////////
	// Interface/Layer Section
	// ///////////////////////////////////////////////////

	public G726Decoder(AckReceiver ackReceiver, int stream, int bitSize,
			int sampleRate) {
		super(CODEC_NAME, ackReceiver, stream);
		initCodec(bitSize, sampleRate);
	}

	public G726Decoder(AckReceiver appSession, int stream, int bitSize,
			int sampleRate, CodecPolicy codecPolicy) {
		super(CODEC_NAME, appSession, stream, codecPolicy);
		initCodec(bitSize, sampleRate);
	}

	/**
	 * Both constructors end here, so the wrapper exists before the first canDecode call.
	 */
	private void initCodec(int bitSize, int sampleRate) {
		codec = new G726Wrapper(bitSize);
	}

	@Override
	protected boolean canDecode(final PacketHeader packet) {
		boolean success = false;

		try {
			// If the packet or the wrapper fails these emptiness checks, a bare Exception sends
			// control to the catch block, which logs it and leaves success false.
			if (!ViewUtils.isNonEmpty(packet)
					|| !ValueChecks.isNonEmptyValue(codec)) {
				throw new Exception();
			}

			// The base class hears about the packet before decoding and again through
			// onPacketProcessed afterwards, even when nothing was decoded and the length is 0.
			onDecodeEvent(codec, packet);

			int decodedLength = 0;
			byte[] payload = packet.getPayload();
			if (ViewUtils.isNonEmpty(payload)) {

				int dataLength = payload.length;

				// The buffer is sized at 8 bytes per payload byte and only ever grows. A 160-byte
				// payload allocates 1280 bytes, and a later 100-byte payload reuses that same
				// 1280-byte array.
				if (!ViewUtils.isNonEmpty(pcmBuffer)) {
					pcmBuffer = new byte[dataLength * 8];
				} else if (pcmBuffer.length < dataLength * 8) {
					pcmBuffer = null;
					pcmBuffer = new byte[dataLength * 8];
				}

				// decode writes into pcmBuffer from index 0, and its return value is taken as the
				// number of valid PCM bytes.
				decodedLength = codec
						.decode(payload, 0, dataLength, pcmBuffer);
			}

			onPacketProcessed(packet, decodedLength);

			// The packet now shares pcmBuffer, which can be longer than decodedLength, so readers
			// must honour the packet length. The next canDecode call overwrites the same array.
			if (decodedLength > 0) {
				success = true;
				packet.setPayload(pcmBuffer);
				packet.setLength(decodedLength);
			}
		} catch (Exception e) {
			LOG.logException(e, "doDecode");
		}

		return success;
	}

	@Override
	protected void finalize() {
		codec = null;
		pcmBuffer = null;
	}

	@Override
	public boolean isReady() {
		return ValueChecks.isNonEmptyValue(codec);
	}

	// //////////////////////////////////////////
	// implement abstract class stubs and overrides
	// //////////////////////////////////////////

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

	@Override
	public boolean decodeFrame(PacketHeader packet) {
		return false;
	}

	@Override
	public int getProfile() {
		// Same id that CODEC_NAME was looked up with.
		return 117;
	}

	@Override
	public boolean isKeyFrame(PacketHeader packet) {
		return false;
	}

	public void setListener(AudioConfigParams listener) {
	}
}
