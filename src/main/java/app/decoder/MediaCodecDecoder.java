/*
 * Decodes H.264 packets with Android's MediaCodec and converts each output frame into an ARGB int
 * array cached per session. Nothing is decoded until parseParameterSets has copied SPS and PPS
 * bytes out of a packet. Those become csd-0 and csd-1 when canDecode creates the codec on demand,
 * at the width and height set by init. canDecode is synchronized, feeds one packet per call, then
 * drains output until one frame is converted or the codec has nothing ready. Output is read as
 * YUV420 with interleaved chroma at a 2048-byte-aligned offset.
 */
package app.decoder;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import app.filemedia.VideoConfigParams;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.media.MediaBufferCache;
import com.ralvovo.dragon.ui.VersionUtil;
import com.ralvovo.dragon.util.ValueChecks;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Decodes H.264 stuff using built-in Android media codec api.
 * 
 *
 */
public class MediaCodecDecoder extends BaseDecoder {
	static {
		CodecTypes.codecNameFromId(100);
	}

	// ///////////////////////////////////////////////////
	// Data Section
	// ///////////////////////////////////////////////////

	private MediaCodec codec;
	/**
	 * Created in init, so init must run before canDecode drains output.
	 */
	private MediaCodec.BufferInfo bufferInfo;
	/**
	 * Both arrays are fetched once after start. outputBuffers is fetched again on
	 * INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private ByteBuffer inputBuffer;
	private ByteBuffer outputBuffer;
	/**
	 * Results of the dequeue calls. A negative value is a MediaCodec status code, not a buffer
	 * index.
	 */
	private int inputIndex;
	private int outputIndex;

	/**
	 * Set once both sets are copied. After that, parseParameterSets returns at once and later SPS
	 * packets are ignored.
	 */
	private boolean spsPpsFound = false;
	private byte[] sps;
	private byte[] pps;

	// ///////////////////////////////////////////////////
	// Interface/Layer Section
	// ///////////////////////////////////////////////////

	// extracts SPS and PPS from the first packet carrying an SPS
	private void parseParameterSets(PacketHeader packet) {
		if (spsPpsFound)
			return;

		int H264_NAL_TYPE_IDR_PICTURE = 5;
		int H264_NAL_TYPE_SEQ_PARAM = 7;
		int H264_NAL_TYPE_PIC_PARAM = 8;

		byte[] data = packet.getPayload();
		// A payload of 4 bytes or fewer has no byte 4 to read the NAL type from.
		if (data == null || data.length <= 4)
			return;

		int newNal = data[4] & 0x1f;
		if (newNal == H264_NAL_TYPE_IDR_PICTURE) {
			Log.d("JUNK", "IDR " + packet.getLength());
		}
		if (newNal == H264_NAL_TYPE_SEQ_PARAM) {
			Log.d("JUNK", "SPS " + packet.getLength());
			// Start variables hold the offset of a start code, end variables hold a length, and -1
			// means not found.
			int spsStart = -1;
			int spsEnd = -1;
			int ppsStart = -1;
			int ppsEnd = -1;
			byte[] payload = packet.getPayload();
			// The scan stops 4 bytes before the end so that i + 4 stays in bounds, which means a
			// start code within the last four bytes is never seen.
			for (int i = 0; i < payload.length - 4; i++) {
				// Every match needs the bytes 0,0,0,1 followed by a byte whose low five bits give
				// the wanted NAL type.
				if (payload[i] == 0 && payload[i + 1] == 0
						&& payload[i + 2] == 0 && payload[i + 3] == 1
						&& (payload[i + 4] & 0x1f) == H264_NAL_TYPE_SEQ_PARAM) {
					spsStart = i;
					Log.d("JUNK",
							"&&&&&&&&&&&&&&&&&&&&&&&&&&&& got SPS_START");

				}
				// The PPS only counts once an SPS has been seen. Lengths are i - start, so an
				// SPS at 0 followed by a PPS at 20 gives 20 bytes, offsets 0 through 19.
				if (spsStart != -1 && payload[i] == 0 && payload[i + 1] == 0
						&& payload[i + 2] == 0 && payload[i + 3] == 1
						&& (payload[i + 4] & 0x1f) == H264_NAL_TYPE_PIC_PARAM) {
					spsEnd = i - spsStart;
					ppsStart = i;
					Log.d("JUNK",
							"&&&&&&&&&&&&&&&&&&&&&&&&&&&& got PPS_START");
				}
				// An IDR after the PPS ends the scan. Without one, ppsEnd stays -1 and nothing is
				// stored.
				if (ppsStart != -1 && payload[i] == 0 && payload[i + 1] == 0
						&& payload[i + 2] == 0 && payload[i + 3] == 1
						&& (payload[i + 4] & 0x1f) == H264_NAL_TYPE_IDR_PICTURE) {
					ppsEnd = i - ppsStart;
					Log.d("JUNK",
							"&&&&&&&&&&&&&&&&&&&&&&&&&&&& got IDR_START");
					break;
				}
			}

			// Example: an SPS at 0, a PPS at 20 and an IDR at 28 in a 1000-byte payload give sps
			// as bytes 0 to 19 and pps as bytes 20 to 27.
			if (ppsEnd <= 0 || spsEnd <= 0
					|| spsStart + spsEnd > payload.length
					|| ppsStart + ppsEnd > payload.length)
				return;

			spsPpsFound = true;
			// The copies keep their start codes, and both are handed to the codec in that form.
			sps = new byte[spsEnd];
			System.arraycopy(payload, spsStart, sps, 0, spsEnd);
			pps = new byte[ppsEnd];
			System.arraycopy(payload, ppsStart, pps, 0, ppsEnd);

			// Bytes are logged as signed decimal values.
			StringBuilder spsText = new StringBuilder();
			for (byte b : sps) {
				spsText.append(b);
				spsText.append(", ");
			}
			Log.d("JUNK", "-------------------- sps ---------------");
			Log.d("JUNK", spsText.toString());

			StringBuilder ppsText = new StringBuilder();
			for (byte b : pps) {
				ppsText.append(b);
				ppsText.append(", ");
			}
			Log.d("JUNK", "-------------------- pps ---------------");
			Log.d("JUNK", ppsText.toString());
		}

		if (newNal == H264_NAL_TYPE_PIC_PARAM) {
			Log.d("JUNK", "PPS " + packet.getLength());
		}
	}

	/**
	 * Must be called before canDecode. A null config keeps the current width and height. Any
	 * Throwable is only printed.
	 */
	public void init(VideoConfigParams config) {
		try {

			if (config != null) {
				width = config.getWidth();
				height = config.getHeight();
			}
			bufferInfo = new MediaCodec.BufferInfo();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected synchronized boolean canDecode(final PacketHeader packet) {
		boolean success = false;

		// Once the decoder is stopped, every packet is reported as handled without touching the
		// codec.
		if (isStopped()) {
			return true;
		}

		try {
			parseParameterSets(packet);

			// The codec is created only after SPS and PPS are known. Until then no codec exists
			// and the call returns false.
			if (codec == null && spsPpsFound) {
				codec = MediaCodec.createDecoderByType("video/avc");
				logCodecInfo(codec);

				MediaFormat mediaFormat = MediaFormat.createVideoFormat(
						"video/avc", width, height);
				mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
				// The stored SPS and PPS, start codes included, become the codec-specific data.
				mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
				mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
				try {
					// If configure fails, the codec is released and cleared, so a later packet
					// builds it again.
					codec.configure(mediaFormat, null, null, 0);
				} catch (Exception e) {
					e.printStackTrace();
					codec.stop();
					codec.release();
					codec = null;
					return false;
				}

				codec.start();
				inputBuffers = codec.getInputBuffers();
				outputBuffers = codec.getOutputBuffers();
			}

			long presentationTimeUs = 0;

			// transfer the packet to the codec
			try {
				// Waits up to 100000 microseconds for a free input buffer. A failure here releases
				// the codec, and since spsPpsFound stays true, the next call rebuilds it.
				inputIndex = codec.dequeueInputBuffer(100000);
			} catch (Exception e) {
				e.printStackTrace();
				codec.stop();
				codec.release();
				codec = null;
				return false;
			}
			// A negative index means no input buffer was free in time. The packet is then dropped,
			// but output is still drained.
			if (inputIndex >= 0) {
				// fill inputBuffers[inputIndex] with the payload
				inputBuffer = inputBuffers[inputIndex];
				// clear resets the position so put writes from 0. The queued size is the packet
				// length, and the presentation time is always 0.
				inputBuffer.clear();
				inputBuffer.put(packet.getPayload());
				codec.queueInputBuffer(inputIndex, 0, packet.getLength(),
						presentationTimeUs, 0);
			}

			// Output is polled without waiting. Status codes either refresh the buffers or log the
			// format and poll again, and the first real frame ends the loop.
			outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			do {
				if (outputIndex >= 0) {
					outputBuffer = outputBuffers[outputIndex];
					// Limits reads to the valid region the codec reported for this buffer.
					outputBuffer.position(bufferInfo.offset);
					outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

					MediaFormat newFormat = codec.getOutputFormat();
					logInfo("Decoded output format: " + newFormat.toString());

					// The size is read from the output format on every frame, so it follows
					// changes in the stream.
					width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
					height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);

					packet.setFrameSize(width, height);

					// get fills the whole cached array, so the output buffer must hold at least as
					// many bytes as that array has, or ByteBuffer throws.
					byte[] ab = MediaBufferCache.getInstance().getByteArray(
							packet.getSessionString(), width, height);
					outputBuffer.get(ab);

					int[] intArray = MediaBufferCache.getInstance().getIntArray(
							packet.getSessionString(), width, height);
					yuv420ToArgb(ab, width, height, intArray);

					// Releasing without rendering returns the buffer to the codec. Without this
					// call the codec runs out of output buffers.
					codec.releaseOutputBuffer(outputIndex, false);

					success = true;
					break;
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = codec.getOutputBuffers();
					outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
				} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

					logColorFormat(codec.getOutputFormat());
					outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
				} else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
					logInfo("INFO_TRY_AGAIN_LATER");
					break;
				}
			} while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Stops and releases the codec so its resources are freed when the object is
			// collected.
			if (codec != null) {
				codec.stop();
				codec.release();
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

	// ids are MediaCodecInfo.CodecCapabilities color formats
	private void logColorFormat(MediaFormat newFormat) {
		int colorFormat = newFormat
				.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		String str = colorFormat == 3 ? "COLOR_Format12bitRGB444"
				: colorFormat == 5 ? "COLOR_Format16bitARGB1555"
				: colorFormat == 4 ? "COLOR_Format16bitARGB4444"
				: colorFormat == 7 ? "COLOR_Format16bitBGR565"
				: colorFormat == 6 ? "COLOR_Format16bitRGB565"
				: colorFormat == 9 ? "COLOR_Format18bitARGB1665"
				: colorFormat == 41 ? "COLOR_Format18BitBGR666"
				: colorFormat == 8 ? "COLOR_Format18bitRGB666"
				: colorFormat == 10 ? "COLOR_Format19bitARGB1666"
				: colorFormat == 43 ? "COLOR_Format24BitABGR6666"
				: colorFormat == 13 ? "COLOR_Format24bitARGB1887"
				: colorFormat == 42 ? "COLOR_Format24BitARGB6666"
				: colorFormat == 12 ? "COLOR_Format24bitBGR888"
				: colorFormat == 11 ? "COLOR_Format24bitRGB888"
				: colorFormat == 14 ? "COLOR_Format25bitARGB1888"
				: colorFormat == 16 ? "COLOR_Format32bitARGB8888"
				: colorFormat == 15 ? "COLOR_Format32bitBGRA8888"
				: colorFormat == 2 ? "COLOR_Format8bitRGB332"
				: colorFormat == 27 ? "COLOR_FormatCbYCrY"
				: colorFormat == 28 ? "COLOR_FormatCrYCbY"
				: colorFormat == 36 ? "COLOR_FormatL16"
				: colorFormat == 33 ? "COLOR_FormatL2"
				: colorFormat == 37 ? "COLOR_FormatL24"
				: colorFormat == 38 ? "COLOR_FormatL32"
				: colorFormat == 34 ? "COLOR_FormatL4"
				: colorFormat == 35 ? "COLOR_FormatL8"
				: colorFormat == 1 ? "COLOR_FormatMonochrome"
				: colorFormat == 31 ? "COLOR_FormatRawBayer10bit"
				: colorFormat == 30 ? "COLOR_FormatRawBayer8bit"
				: colorFormat == 32 ? "COLOR_FormatRawBayer8bitcompressed"
				: colorFormat == 25 ? "COLOR_FormatYCbYCr"
				: colorFormat == 26 ? "COLOR_FormatYCrYCb"
				: colorFormat == 18 ? "COLOR_FormatYUV411PackedPlanar"
				: colorFormat == 17 ? "COLOR_FormatYUV411Planar"
				: colorFormat == 20 ? "COLOR_FormatYUV420PackedPlanar"
				: colorFormat == 39 ? "COLOR_FormatYUV420PackedSemiPlanar"
				: colorFormat == 23 ? "COLOR_FormatYUV422PackedPlanar"
				: colorFormat == 40 ? "COLOR_FormatYUV422PackedSemiPlanar"
				: colorFormat == 22 ? "COLOR_FormatYUV422Planar"
				: colorFormat == 24 ? "COLOR_FormatYUV422SemiPlanar"
				: colorFormat == 29 ? "COLOR_FormatYUV444Interleaved"
				: colorFormat == 2141391872 ? "COLOR_QCOM_FormatYUV420SemiPlanar"
				: colorFormat == 2130706688 ? "COLOR_TI_FormatYUV420PackedSemiPlanar"
				: colorFormat == 2141391875 ? "QOMX_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka"
				: colorFormat == 19 ? "COLOR_FormatYUV420Planar"
				: "";
		Log.i("JUNK", "[[[[[[[ ------ colorFormat=" + str + "]]]] ---- ["
				+ newFormat.toString());
	}

	@SuppressLint("NewApi")
	private void logCodecInfo(MediaCodec codec) {
		// getCodecInfo needs API level 18, so older devices skip this logging.
		if (VersionUtil.isJellyBeanMr2OrLater()) {
			MediaCodecInfo codecInfo = codec.getCodecInfo();
			Log.i("JUNK", "--- codecInfo.getName()=" + codecInfo.getName()
					+ " --- isEncoder()=" + codecInfo.isEncoder());

			for (String supportedTypes : codecInfo.getSupportedTypes()) {
				Log.i("JUNK", "-- getSupportedTypes()=" + supportedTypes);
				try {
					// Exceptions from the capability lookup are printed, and the loop moves on to
					// the next supported type.
					MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo
							.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
					for (int i = 0; i < codecCapabilities.colorFormats.length; i++) {
						Log.i("JUNK",
								"-- getColorFormat()="
										+ codecCapabilities.colorFormats[i]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Given a YUV420 image in a byte array where the chroma plane is
	 * page-aligned to 2048 bytes, fills the provided argbArray (must be right
	 * size) with an argb array.
	 */
	private void yuv420ToArgb(byte[] input, int width, int height,
			int[] outputArgb) {
		// Example: 640x480 gives frameSize 307200, already a multiple of 2048, so chroma starts at
		// 307200. 176x144 gives 25344, which rounds up to 26624.
		final int planeOffsetAlignment = 2048;
		final int frameSize = width * height;
		final int uPlane = (frameSize + (planeOffsetAlignment - 1))
				& ~(planeOffsetAlignment - 1);

		int indexY = 0;
		int indexUv = 0;
		// Pixels are converted as 2x2 blocks sharing one U,V pair read from consecutive bytes.
		// Width and height are expected to be even, since each step covers two columns and two
		// rows.
		while (indexY < frameSize) {

			int index0_0 = input[indexY] & 0xff;
			int index0_1 = input[indexY + 1] & 0xff;
			int index1_0 = input[indexY + width] & 0xff;
			int index1_1 = input[indexY + 1 + width] & 0xff;
			// Chroma bytes are centred on zero by subtracting 128 before conversion.
			int u_double = (input[uPlane + indexUv] & 0xff);
			int u = u_double - 128;
			int v_double = (input[uPlane + indexUv + 1] & 0xff);
			int v = v_double - 128;

			outputArgb[indexY + 0] = convertYUVtoRGB(index0_0, u, v);
			outputArgb[indexY + 1] = convertYUVtoRGB(index0_1, u, v);
			outputArgb[indexY + width + 0] = convertYUVtoRGB(index1_0, u, v);
			outputArgb[indexY + width + 1] = convertYUVtoRGB(index1_1, u, v);

			// at the end of a row, skip the second row of the pair
			if (indexY != 0 && (indexY + 2) % width == 0) {
				indexY += width;
			}
			indexY += 2;
			// One U,V pair, two bytes, is consumed per block.
			indexUv += 2;
		}
	}

	private int convertYUVtoRGB(int y, int u, int v) {
		int r = 0;
		int g = 0;
		int b = 0;
		// Example: y=100, u=0, v=50 gives r=100+70=170, g=100-35=65 and b=100.
		r = y + (int) (1.402f * v);
		g = y - (int) (0.344f * u + 0.714f * v);
		b = y + (int) (1.772f * u);
		// Each channel is clamped to 0..255 so that packing cannot spill into a neighbouring
		// channel.
		if (r > 255) {
			r = 255;
		} else if (r < 0) {
			r = 0;
		}
		if (g > 255) {
			g = 255;
		} else if (g < 0) {
			g = 0;
		}
		if (b > 255) {
			b = 255;
		} else if (b < 0) {
			b = 0;
		}

		// Packs an opaque pixel as alpha, red, green, blue from the high byte down.
		return (0xff000000 | (r << 16) | (g << 8) | b);
	}

	// ///////////////////////////////////////////////////
	// implement abstract class stubs and overrides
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
	}

	@Override
	public boolean decodeFrame(PacketHeader packet) {
		return true;
	}

	@Override
	public int getProfile() {
		return 100;
	}

	@Override
	public boolean isKeyFrame(PacketHeader packet) {
		return true;
	}

	/**
	 * Passes a null name and receiver to BaseDecoder. Being protected, it can only be called by
	 * subclasses or by code in the same package.
	 */
	protected MediaCodecDecoder() {
		super(null, null, 0);
	}

}
