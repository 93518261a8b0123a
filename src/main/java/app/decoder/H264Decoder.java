/*
 * Decodes H.264 packets through a native AVCodecWrapper into an ARGB int array cached per session,
 * and checks the result length against width times height. The "dc" policy turns on sequence
 * gating in isKeyFrame. The "fd" policy lets onAfterExecute drop queued packets up to the next key
 * frame while more key frames are still pending, counted in pendingCount under pendingLock. init
 * creates the native codec, and canDecode calls it lazily when none exists. All codec use in init
 * and in decoding locks on the CODEC_NAME constant, which is the same object for every instance.
 */
package app.decoder;

import android.graphics.Point;

import app.filemedia.AckReceiver;
import app.filemedia.VideoConfigParams;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.media.MediaBufferCache;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.natives.avcodec.AVCodecWrapper;

import java.util.concurrent.BlockingQueue;

/**
 * Decodes H.264 stuff using C based libraries via JNI.
 * 
 *
 */
public class H264Decoder extends BaseDecoder {

	// ///////////////////////////////////////////////////
	// Constants & Defines Section
	// ///////////////////////////////////////////////////

	public static final String CODEC_NAME = CodecTypes.codecNameFromId(100);

	private static BoxLogger LOG = BoxLogger.getInstance(CODEC_NAME, 3);

	// ///////////////////////////////////////////////////
	// Data Section
	// ///////////////////////////////////////////////////

	private KeyFrameDetector keyFrameDetector;

	/**
	 * Replaced on every init call, and the previous native codec is destroyed first.
	 */
	private AVCodecWrapper codec;
	/**
	 * Pixel count a complete decode must return, recomputed by ensureDecodeQueue whenever the size
	 * changes.
	 */
	private int expectedLength;
	/**
	 * Last value returned by decodeH264. -1, or anything other than expectedLength, counts as
	 * failure.
	 */
	private int decodedLength;

	/**
	 * Key frames that isKeyFrame let through and that onAfterExecute has not yet consumed. It is
	 * only touched under pendingLock.
	 */
	private int pendingCount = 0;
	/**
	 * -1 until the first packet passes isKeyFrame. After that it holds the raw sequence of the
	 * last packet allowed through.
	 */
	private int lastAcceptedSequence = -1;
	private final Object pendingLock = new Object();

	// fields to store strategies to use
	private boolean dcEnabled = false;
	private boolean fdEnabled = false;

	// ///////////////////////////////////////////////////
	// Interface/Layer Section
	// ///////////////////////////////////////////////////

	public H264Decoder(AckReceiver ackReceiver, int playbackStreamType,
			CodecPolicy codecPolicy) {
		super(CODEC_NAME, ackReceiver, playbackStreamType, codecPolicy);
		// Read once into fields, so changing the policy object later does not affect this decoder.
		dcEnabled = codecPolicy.isPolicyEnabled("dc");
		fdEnabled = codecPolicy.isPolicyEnabled("fd");

		keyFrameDetector = new KeyFrameDetector(this);
	}

	private void ensureDecodeQueue() {
		// One int per ARGB pixel, so 640x480 gives 307200.
		expectedLength = width * height;
	}

	public void init(VideoConfigParams config) {
		// Locking the shared constant makes init on one instance wait for any decode running on
		// another.
		synchronized (CODEC_NAME) {
			String logTag = this.toString().substring(this.toString().length() - 9);

			// A null config keeps the current width and height, which is how the lazy init from
			// canDecode reuses the last size.
			if (config != null) {
				width = config.getWidth();
				height = config.getHeight();
			}
			logDebug(CODEC_NAME + " init with: " + width + "x" + height);

			// The old native codec is destroyed before a new one is built, so a re-init does not
			// leave it alive.
			if (codec != null) {
				codec.destroyCodec();
			}

			codec = new AVCodecWrapper(width, height);
			ensureDecodeQueue();
		}
	}

	@Override
	protected boolean canDecode(final PacketHeader packet) {

		if (packet == null) {
			logDebug("packet: null" + " nativeDecoder:" + codec);
			return false;
		}

		boolean success = false;

		// The first packet that arrives with no codec triggers init at the current size.
		if (codec == null) {
			VideoConfigParams params = null;
			init(params);
		}

		// While the base class's dropFrames flag is set, every packet before the first IDR, SPS or
		// PPS is rejected. That key frame clears the flag and is decoded.
		if (dropFrames && keyFrameDetector != null) {
			if (!keyFrameDetector.isKeyFrame(packet)) {
				return false;
			}
			dropFrames = false;
		}

		try {
			onDecodeEvent(codec, packet);

			packet.setFrameSize(width, height);

			synchronized (CODEC_NAME) {
				// The target array comes from a cache keyed by session and size, so consecutive
				// frames of one session reuse the same array.
				int[] argbArray = MediaBufferCache.getInstance().getIntArray(
						packet.getSessionString(), width, height);

				// The return value is compared to expectedLength below. The packet's length, not
				// its array size, bounds the input.
				decodedLength = codec.decodeH264(packet.getPayload(), 0,
						packet.getLength(), argbArray);
			}

			// Called whatever the decode result, including -1.
			onPacketProcessed(packet, decodedLength);

			// A result of -1 returns false without resizing. Any other mismatch recomputes the
			// size from the stream and, if the size changed, decodes the packet again; the result of
			// that second attempt is not used, and this call still returns false.
			if (decodedLength == expectedLength) {
				success = true;
			} else if (decodedLength != -1) {

				logError("doDecode error");

				Point calcSize = calculateH264(codec, packet);
				boolean sizeChanged = calcSize.x != width || calcSize.y != height;

				width = calcSize.x;
				height = calcSize.y;

				// recompute the expected length for the new size
				ensureDecodeQueue();

				// re-attempt decode with the new size
				if (sizeChanged) {
					canDecode(packet);
				}

				logError(CodecTypes.codecNameFromId(packet
						.getPacketType())
						+ " doDecode error"
						+ ":"
						+ ViewUtils.formatNumber("0000",
								packet.getSeq())
						+ " ExpectedLength:"
						+ expectedLength
						+ " Length:"
						+ decodedLength
						+ " "
						+ width
						+ "x"
						+ height
						+ " ("
						+ (ViewUtils.isNonEmpty(calcSize) ? calcSize.x
								+ "x" + calcSize.y : "null") + ")");

				success = false;
			}
		} catch (Exception e) {
			LOG.logException(e, "doDecode");
		}

		return success;
	}

	@Override
	public boolean isKeyFrame(PacketHeader packet) {
		// With "dc" off every packet passes and pendingCount is never incremented, so the frame
		// dropping in onAfterExecute never starts.
		if (!dcEnabled) {
			return true;
		}

		// key frames (IDR, SPS, PPS) always pass, other packets only when in sequence
		int packetSequence = packet.getSeq() & 0xFFFF;
		int sequence = packet.getSeq();
		boolean isFirst = false;

		if (!keyFrameDetector.isKeyFrame(packet)) {
			// The first non-key packet becomes the reference. Later non-key packets pass only when
			// exactly one past it, so a gap blocks every non-key packet until a key frame resets
			// the reference.
			if (lastAcceptedSequence == -1) {
				lastAcceptedSequence = sequence;
				isFirst = true;
			} else {
				int seqIncrement = (lastAcceptedSequence + 1) & 0xFFFF;
				if ((packetSequence == seqIncrement)) {
					lastAcceptedSequence = sequence;
					isFirst = true;
				}
			}
		} else {
			// count key frames waiting in the queue
			synchronized (pendingLock) {
				pendingCount++;
			}
			// A key frame always passes and becomes the new reference, so the next non-key packet
			// must directly follow it.
			lastAcceptedSequence = sequence;
			isFirst = true;
		}

		return isFirst;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			if (codec != null) {
				codec.destroyCodec();
			}
			codec = null;
		} finally {
			super.finalize();
		}
	}

	@Override
	public boolean isReady() {
		return ValueChecks.isNonEmptyValue(codec);
	}

	// ///////////////////////////////////////////////////
	// Other Internal Stuff
	// ///////////////////////////////////////////////////

	// executed before run()
	@Override
	protected void onBeforeExecute(Thread t, BlockingQueue<Runnable> q,
			Runnable r) {
	}

	// executed after run()
	@Override
	protected void onAfterExecute(BlockingQueue<Runnable> q, Runnable r,
			Throwable t) {
		// The cast requires every task on this executor to be a DecodeLoop. Any other Runnable
		// throws ClassCastException here.
		DecodeLoop rr = (DecodeLoop) r;
		PacketHeader nextPacket = rr.getCurrentPacket();

		if (nextPacket == null) {
			return;
		}
		if (fdEnabled) {
			boolean afterLogic = false;
			// Each key frame that finishes decoding consumes one pending count. Dropping starts
			// only if key frames are still pending afterwards: a count of 3 becomes 2 and triggers
			// it, while 1 becomes 0 and does not.
			if (keyFrameDetector.isKeyFrame(nextPacket)) {
				synchronized (pendingLock) {
					if (pendingCount > 0) {
						pendingCount--;
						if (pendingCount > 0) {
							afterLogic = true;
						}
					}
				}
			}
			if (afterLogic) {
				// drop queued packets up to the next key frame
				DecodeLoop next;
				// Packets are removed from the head of the queue while they are not key frames.
				// The loop stops at an empty queue, at a key frame, or when remove fails because
				// another thread already took the head.
				do {
					if (q.size() <= 0) {
						break;
					}
					next = (DecodeLoop) q.peek();
					if (next == null)
						break;
					PacketHeader tpp = next.getCurrentPacket();
					if (keyFrameDetector.isKeyFrame(tpp)) {
						logInfo(this + " next if found");
						break;
					}
				} while (q.remove(next));
			}
		}
	}

	@Override
	public boolean decodeFrame(PacketHeader packet) {
		return true;
	}

	@Override
	public int getProfile() {
		return 100;
	}

}
