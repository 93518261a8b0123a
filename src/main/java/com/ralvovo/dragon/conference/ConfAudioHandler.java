/*
 * Receives encoded audio from NettouchManager, decodes it per sender, mixes and plays it, and
 * encodes outgoing PCM for sending. getInstance registers the single instance as the audio
 * notifier, so updateAudio runs for each incoming packet; with the fifo path, each decoded
 * 640-byte frame goes into a bounded queue kept for its sender. start launches a fifo thread that
 * every 120 ms takes six frames from each sender with a backlog, mixes them into one 3840-byte
 * buffer and plays it, and, when rawInput is set, a play thread for the Jput/Jget path. The
 * sources list is shared between updateAudio and the fifo thread under lock, while stop and
 * setConferenceMode decide whether the player and encoder are kept or released.
 */
package com.ralvovo.dragon.conference;

import android.content.Context;
import android.util.Log;

import com.ralvovo.dragon.media.AudioChannel;
import com.ralvovo.natives.avcodec.SpeexWrapper;
import com.ralvovo.nettouch.NettouchCommand;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.nettouch.NettouchNotifier;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.lang.ArrayUtils;

public class ConfAudioHandler implements NettouchNotifier {

    /**
     * Created lazily by getInstance and dropped by release; a later getInstance builds a fresh
     * handler and registers it again.
     */
    private static ConfAudioHandler instance;
    /**
     * One SpeexWrapper decodes incoming frames and encodes in sendAudio; created by start or
     * setConferenceMode and destroyed only when the player is released.
     */
    private SpeexWrapper encoder = null;
    /**
     * Holds one encoded payload; updateAudio rejects any frame longer than its 2048 bytes.
     */
    private byte[] decodeBuffer = new byte[2048];
    /**
     * Receives one decoded frame; only its first 640 bytes, 320 16-bit samples, are copied onward.
     */
    private byte[] pcmBuffer = new byte[1024];
    private AudioChannel audioPlayer = null;
    private Thread playThread = null;
    /**
     * Volatile because fifoLoop compares its own thread with it on every pass; clearing or
     * replacing it ends the running loop.
     */
    private volatile Thread fifoThread = null;

    /**
     * Starts true; stop clears it, which makes playLoop and fifoLoop exit.
     */
    private boolean isPlaying = true;
    /**
     * Set once a frame has been queued or handed to Jput; both loops idle until then.
     */
    private boolean audioReady = false;
    private boolean rawInput = false;
    private boolean useFifo = true;

    /**
     * Six 640-byte frames; used only by the non-fifo path, which plays the buffer each time it
     * fills.
     */
    private byte[] mixBuffer = new byte[3840];
    /**
     * Number of frames already in mixBuffer, from 0 to 5.
     */
    private int frameCount = 0;

    /**
     * One holder per sender, with the sender number stored through setSize and read through
     * getSize; guarded by lock.
     */
    private List<PacketQueueHolder> sources = new ArrayList<PacketQueueHolder>();

    /**
     * Running timestamp of outgoing audio, advanced by 320 for each encoded chunk.
     */
    private int timestamp = 0;
    private boolean conferenceMode = false;
    /**
     * Guards sources and the decode path in updateAudio against the mixing pass in fifoLoop.
     */
    private Object lock = new Object();


    private ConfAudioHandler() {

    }

    /**
     * Detaches the handler from NettouchManager before dropping it, so the old instance gets no
     * further callbacks.
     */
    public static void release() {
        NettouchManager.getInstance().setAudioNotifier(null);
        instance = null;
    }


    public static ConfAudioHandler getInstance() {
        if (instance == null) {
            instance = new ConfAudioHandler();
            NettouchManager.getInstance().setAudioNotifier(instance);
            Log.d("ConfAudioHandler", "setting audio notifier done!!");
        }
        return instance;
    }

    /**
     * Ends both loops and empties every queue. Outside conference mode the player is reset and the
     * encoder destroyed, so the next start builds new ones; in conference mode both stay for
     * recording and only echo cancellation is turned off.
     */
    public void stop() {
        audioReady = false;
        isPlaying = false;
        playThread = null;
        fifoThread = null;

        if (sources != null) {
            if (sources.size() > 0) {
                for (int i = 0; i < sources.size(); i++) {
                    sources.get(i).getQueue().clear();
                }
            }
            sources.clear();
        }

        if (audioPlayer != null) {
            audioPlayer.startPlayback();
            if (!conferenceMode) {
                audioPlayer.resetPlayer();
                audioPlayer = null;
                if (encoder != null) {
                    encoder.destroyEncoder();
                }
                encoder = null;

            } else {
                audioPlayer.player.EnableAEC(false, 10);
            }
        }
    }


    /**
     * Creates the player and encoder only if missing, so a start after conference setup reuses
     * them. Which workers start depends on rawInput and useFifo; with the initial values only the
     * fifo thread runs.
     */
    public void start(Context context) {
        if (audioPlayer == null)
            audioPlayer = new AudioChannel(false, 3840, context.getApplicationContext());
        if (encoder == null) {
            encoder = new SpeexWrapper();
            encoder.initEncoder(16000, 8, 5, 0);
        }

        if (rawInput) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playLoop();
                }
            }, "Play Thread");
            playThread.start();
        }
        if (useFifo) {
            fifoThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Set on the new thread, so a start after stop makes fifoLoop run again.
                    isPlaying = true;
                    // Echo cancellation is turned on only while conference recording is active.
                    if (conferenceMode)
                        audioPlayer.player.EnableAEC(true, 10);
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    fifoLoop();
                }
            }, "Fifo Thread");
            fifoThread.start();
        }
    }

    /**
     * Empties the list only when more than one sender is present; a single source keeps its queue.
     */
    public void clearSources() {
        synchronized (lock) {
            if (sources.size() > 1) {
                sources.clear();
            }
        }
    }

    /**
     * Enabling creates any missing player or encoder, starts conference recording and turns on
     * echo cancellation if playback is running. Disabling stops recording; if nothing is playing
     * the player and encoder are released, otherwise only echo cancellation is turned off.
     */
    public void setConferenceMode(Context context, boolean isConference) {
        if (isConference) {
            if (audioPlayer == null)
                audioPlayer = new AudioChannel(false, 3840, context.getApplicationContext());
            if (encoder == null) {
                encoder = new SpeexWrapper();
                encoder.initEncoder(16000, 8, 5, 0);
            }
            audioPlayer.setUseConference(true);
            audioPlayer.startRecording("conference");
            conferenceMode = true;
            if (isPlaying)
                audioPlayer.player.EnableAEC(true, 10);
        } else {
            conferenceMode = false;
            if (audioPlayer != null) {
                audioPlayer.stopRecording();

                if (!isPlaying) {
                    audioPlayer.resetPlayer();
                    audioPlayer = null;
                    if (encoder != null) {
                        encoder.destroyEncoder();
                    }
                    encoder = null;
                } else {
                    audioPlayer.player.EnableAEC(false, 10);
                }
            }
        }
    }

    @Override
    public void updateAudio(byte[] data, int len, int sender) {
        Log.i("ConfAudioHandler", "----- audio len=" + len + " isplaying : " + isPlaying + " SNo.: " + sender + " users : " + sources.size());

        // addNew stays 1 unless an existing holder matches the sender; if several match, the index
        // of the last one wins.
        int addNew = 1;
        int index = 0;
        synchronized (lock) {
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i).getSize() == sender) {
                    index = i;
                    addNew = 0;
                }
            }
            // A new holder gets a fair queue of 50 frames and becomes the target index.
            if (sources.isEmpty() || addNew != 0) {
                PacketQueueHolder holder = new PacketQueueHolder();
                holder.setQueue(new ArrayBlockingQueue<byte[]>(50, true));
                holder.setSize(sender);
                sources.add(holder);
                index = (sources.size() - 1);
                Log.d("ConfAudioHandler", "\n source added:" + sender + "\n");
            }
            if (audioPlayer != null) {
                if (rawInput) {
                    // Raw input skips frame parsing: the bytes go to Jput and playLoop later pulls
                    // audio with Jget.
                    encoder.Jput(data, len);
                    if (!isPlaying)
                        isPlaying = true;
                    audioReady = true;

                    return;
                }
                int dataPtr = 0;
                byte payloadLen;
                // the length byte counts itself and the 4-byte timestamp
                int tslen;
                // Each frame is a length byte, a 4-byte timestamp and length minus 5 payload
                // bytes; for example a length of 43 gives a 38-byte payload and moves dataPtr 43
                // bytes on. The loop needs at least 6 bytes left to start a frame.
                while (dataPtr < len - 5) {
                    payloadLen = data[dataPtr];
                    dataPtr++;
                    dataPtr += 4;// timestamp
                    tslen = payloadLen - 5;
                    // payloadLen is a signed byte, so a length above 127 reads as negative and
                    // fails the tslen < 0 test; the other tests keep the copy inside data, the
                    // received length and decodeBuffer. The first bad frame drops the rest of the
                    // packet.
                    if (tslen < 0 || tslen > len - dataPtr || tslen > data.length - dataPtr
                            || tslen > decodeBuffer.length) {
                        Log.d("ConfAudioHandler", "invalid audio frame length: " + payloadLen);
                        break;
                    }
                    System.arraycopy(data, dataPtr, decodeBuffer, 0, tslen);
                    dataPtr += tslen;
                    encoder.Decode(decodeBuffer, tslen, pcmBuffer);

                    if (useFifo) {
                        // A fresh array per frame, so the queued data is not overwritten by the
                        // next Decode into pcmBuffer.
                        byte[] bytearray = new byte[encoder.getframesize() * 2];
                        System.arraycopy(pcmBuffer, 0, bytearray, 0, 640);
                        // When the queue already holds 50 frames its oldest entry is removed and
                        // this frame is not added.
                        if (sources.get(index).getQueue().remainingCapacity() == 0) {
                            sources.get(index).getQueue().remove();
                        } else if (sources.get(index).getSize() == sender)
                            sources.get(index).getQueue().add(bytearray);
                        audioReady = true;

                        continue;
                    }

                    // Non-fifo path: frames collect in mixBuffer and play six at a time; the sixth
                    // copy lands at offset 3200, making frameCount 6 and triggering playAudio.
                    System.arraycopy(pcmBuffer, 0, mixBuffer, frameCount * 640, 640);
                    frameCount++;
                    if (frameCount >= mixBuffer.length / 640) {
                        audioPlayer.playAudio(mixBuffer, 0, mixBuffer.length);
                        frameCount = 0;
                    }
                }
                return;
            }

            Log.d("ConfAudioHandler", "Audio player null");
        }
    }

    @Override
    public void updateCmd(NettouchCommand cmd) {
        Log.d("ConfAudioHandler", "updateCmd is : " + cmd.getCmdType());
    }

    @Override
    public void updateVideo(byte[] data, int len) {

    }

    @Override
    public void updateImage(int osdHorOffset, byte[] osdval, int fbWidth, int fbHeight, int fbPosX, int fblinesize, int nResDataLen) {

    }

    /**
     * Every 20 ms once audioReady is set, asks Jget for a frame and plays framesize times two
     * bytes when it returns 0.
     */
    private void playLoop() {
        while (isPlaying) {
            if (audioReady) {
                if (encoder.Jget(pcmBuffer) == 0) {
                    audioPlayer.playAudio(pcmBuffer, 0, (encoder.getframesize() * 2));
                } else {
                    Log.d("ConfAudioHandler", " get failed ");
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        Log.d("ConfAudioHandler", " Play Thread done");
    }

    /**
     * Runs until isPlaying is cleared or fifoThread no longer points at this thread. A mix happens
     * only when the first source has more than six queued frames, and any source with six or fewer
     * is left out of that pass.
     */
    private void fifoLoop() {
        int i;
        int j;
        while (isPlaying && Thread.currentThread() == fifoThread) {
            if (audioReady) {
                synchronized (lock) {
                    try {
                        if (sources.get(0).getQueue().size() > 6) {

                            // Six 640-byte frames, zero-filled so the first source adds onto
                            // silence.
                            byte[] audio = new byte[3840];
                            byte[] temp;
                            for (int k = 0; k < audio.length; k++) {
                                audio[k] = 0x0;
                            }
                            for (i = 0; i < sources.size(); i++) {
                                if (sources.get(i).getQueue().size() > 6) {
                                    for (j = 0; j < 6; j++) {
                                        temp = sources.get(i).getQueue().remove();
                                        // 16-bit little-endian samples, mixed sample by sample.
                                        for (int x = 0; x < 640; x += 2) {
                                            int amp = (short) ((audio[(j * 640) + x + 1] << 8) | (audio[(j * 640) + x] & 0xFF));
                                            int sourceAmp = (short) ((temp[x + 1] << 8) | (temp[x] & 0xFF));
                                            // Each source adds its sample divided by the source
                                            // count; with two sources holding 1000 and -400 the
                                            // sample becomes 0+500, then 500-200 = 300.
                                            int mixedAmp = amp + (sourceAmp / sources.size());
                                            // Low byte first, matching the little-endian read
                                            // above.
                                            audio[(j * 640) + x] = (byte) mixedAmp;
                                            audio[(j * 640) + x + 1] = (byte) (mixedAmp >> 8);
                                        }
                                    }
                                }
                            }
                            if (audioPlayer != null)
                                audioPlayer.playAudio(audio, 0, audio.length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep(120);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("ConfAudioHandler", " Play fifo done");
    }

    /**
     * Splits PCM into 640-byte chunks, encodes each, packs them into one buffer in the frame
     * layout updateAudio parses, and sends it in a single call. For numBytes 1500 there are
     * ceil(2.34) = 3 chunks of 640, 640 and 220 bytes; chunks whose Encode result is not positive
     * are skipped.
     */
    public void sendAudio(byte[] elements, int numBytes) {

        int encLen;
        int loops = (int) Math.ceil(numBytes / 640.0);
        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
        byte[] encodedChunk = new byte[640];

        byte[] send;
        for (int i = 0; i < loops; i++) {
            send = Arrays.copyOfRange(elements, i * 640, Math.min((i + 1) * 640, numBytes));
            encLen = encoder.Encode(send, send.length, encodedChunk);
            if (encLen > 0) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(outputStream);
                try {
                    // The length byte counts itself and the timestamp; DataOutputStream.write(int)
                    // keeps only the low eight bits.
                    dos.write(encLen + 5);
                    // Advanced before writing, so the first chunk carries 320.
                    timestamp += 320;
                    byte[] buf = ByteBuffer.allocate(4).putInt(timestamp).array();
                    // ByteBuffer writes big-endian, so reversing gives little-endian: 640 becomes
                    // 80 02 00 00.
                    ArrayUtils.reverse(buf);
                    dos.write(buf);//timestamp
                    dos.write(encodedChunk, 0, encLen);
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    packetStream.write(outputStream.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        byte[] encodeData = packetStream.toByteArray();
        int ret = NettouchManager.getInstance().sendAudioData(encodeData, encodeData.length);
        Log.d("ConfAudioHandler", "encoded data len : " + encodeData.length + " Send ret :" + ret + " TS : " + timestamp);
    }

}
