/*
 * Extends a streaming-mode AudioTrack with a byte array sized for the whole stream, so receiving
 * and playback run on separate schedules. queueChunk posts a BufferWriteTask for each chunk to a
 * Looper thread, which copies the payload at writePosition and advances it. The first play()
 * schedules a PlaybackTask every 450 ms, which writes the 8000-byte slice at chunkIndex from the
 * same array into the track. The array, writePosition and chunkIndex are read and written from
 * those threads. stop() cancels the schedule, resets both positions, drops the array and releases
 * the native track.
 */
package com.ralvovo.dragon.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.CallerTrace;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;

import app.proto.packet.PacketHeader;

import java.util.Arrays;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StreamingAudioTrack extends AudioTrack {
    private static final String logTag = StreamingAudioTrack.class.getSimpleName();
    private static BoxLogger logger = BoxLogger.getInstance(logTag, 3);

    private final int bitsPerSecond;
    /**
     * Integer division drops the remainder, so 44100 gives 44.
     */
    private final int bitsPerMs;
    private final int bitsPerMinute;

    private byte[] buffer;
    private int bufferSize;
    private int chunkIndex = 0;
    private long writePosition;
    private boolean paused;
    /**
     * queueChunk appends each chunk's timestamp here and its sequence number to chunkIds, in
     * arrival order. finalize clears this list.
     */
    private ArrayList<Long> timestamps = new ArrayList<Long>();
    private ArrayList<Integer> chunkIds = new ArrayList<Integer>();

    private Thread handlerThread;
    /**
     * Marked volatile so that the spin in startHandlerThread sees the Handler assigned on the new
     * thread.
     */
    private volatile Handler handler;
    /**
     * stopped starts out true, so calling stop() before the first play() only logs.
     */
    private boolean stopped = true;
    /**
     * Keeps play() from scheduling PlaybackTask more than once per instance.
     */
    private boolean started = false;

    private ScheduledFuture<?> playTaskFuture;
    private ScheduledFuture<?> writeTaskFuture;
    private ScheduledExecutorService playExecutor;
    private ScheduledExecutorService writeExecutor;
    private long totalQueuedBytes;

    public StreamingAudioTrack(long totalTime, int bitsPerSecond) {
        // The sample rate is bitsPerSecond. The native buffer is four times the minimum computed
        // for 8000 Hz mono 16-bit, whatever the rate is.
        super(AudioManager.STREAM_MUSIC, /* sampleRateInHz */bitsPerSecond, /* channelConfig */ AudioFormat.CHANNEL_OUT_MONO,
                /* audioFormat */ AudioFormat.ENCODING_PCM_16BIT, /* bufferSizeInBytes */4 * (AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), /* mode */ MODE_STREAM);
        // Format codes 2, 3 and 4 are the AudioFormat encodings for 16-bit PCM, 8-bit PCM and
        // float.
        logError("maxJitter:"+AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                + " bps:" + bitsPerSecond
                + " PlaybackRate:" + getPlaybackRate()
                + "\n ChannelCount:" + getChannelCount()
                + "\n AudioFormat:"
                + ((getAudioFormat() == 2) ? "PCM_16BIT" :
                (getAudioFormat() == 3) ? "PCM_8BIT" :
                        (getAudioFormat() == 4) ? "PCM_FLOAT" : "unknown")
                + "\n STREAM_MUSIC:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
                + "\n STREAM_DTMF:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_DTMF)
                + "\n STREAM_SYSTEM:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM)
                + "\n MODE_IN_COMMUNICATION:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
                + "\n STREAM_ALARM:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_ALARM)
                + "\n STREAM_NOTIFICATION:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_NOTIFICATION)
                + "\n STREAM_RING:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_RING)
                + "\n STREAM_VOICE_CALL:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL)
                + "\n USE_DEFAULT_STREAM_TYPE:" + AudioTrack.getNativeOutputSampleRate(AudioManager.USE_DEFAULT_STREAM_TYPE)
                + "\n");
        
        this.bitsPerSecond = bitsPerSecond;
        this.bitsPerMs = (bitsPerSecond / 1000);
        this.bitsPerMinute = bitsPerSecond * 60;

        // Rounded up to a multiple of 2048 bytes
        this.bufferSize = (int) Math.ceil(this.getBitsPerMs() * totalTime * 2 / 2048.0) * 2048;
        // The size above is bitsPerMs times totalTime times 2 bytes. With bitsPerMs 8 and
        // totalTime 10000 that is 160000, or 78.125 blocks of 2048, so 79 blocks give 161792
        // bytes.
        this.buffer = new byte[bufferSize];
        Arrays.fill(buffer, (byte) 0);
        logError("dataLength:" + bufferSize + " totalTime:" + totalTime + " bps:" + bitsPerSecond + " bpms:" + bitsPerMs + " bpm:" + bitsPerMinute);
        
        // play() recreates playExecutor if stop() or destroy() has dropped it.
        playExecutor = Executors.newScheduledThreadPool(30);
        writeExecutor = Executors.newScheduledThreadPool(30);

        // Started here so that queueChunk has a Handler to post to before playback begins.
        startHandlerThread();
    }

    /**
     * An executor is shut down and dropped only when its future is set. cancel(true) interrupts a
     * task that is running.
     */
    private void cancelTasks() {
        if (ViewUtils.isNonEmpty(playTaskFuture)) {
            playTaskFuture.cancel(true);
            playTaskFuture = null;
            playExecutor.shutdownNow();
            playExecutor = null;
        }

        if (ViewUtils.isNonEmpty(writeTaskFuture)) {
            writeTaskFuture.cancel(true);
            writeTaskFuture = null;
            writeExecutor.shutdownNow();
            writeExecutor = null;
        }
    }

    /**
     * Starts the thread only once. The Handler is assigned on the new thread after
     * Looper.prepare(), and a new thread is waited for until it has, so a chunk queued next is
     * not posted to nothing.
     */
    private boolean startHandlerThread() {
        if (!ValueChecks.isNonEmptyValue(handlerThread)) {
            handlerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looper.prepare must come first, because the no-argument Handler binds to the
                    // calling thread's Looper.
                    Looper.prepare();
                    if (!ValueChecks.isNonEmptyValue(handler))
                        handler = new Handler();
                    // Blocks here, running posted BufferWriteTasks one at a time in post order
                    // until the Looper is quit.
                    Looper.loop();
                }
            });

            handlerThread.setPriority(Thread.MAX_PRIORITY);
            handlerThread.start();
            // If the thread dies before assigning the Handler, the wait ends and false is
            // returned.
            while (handlerThread.isAlive() && !ValueChecks.isNonEmptyValue(handler))
                Thread.yield();
        }

        return ValueChecks.isNonEmptyValue(handler);
    }

    private void stopHandlerThread() {
        try {
            if (ValueChecks.isNonEmptyValue(handler)) {
                // Quitting the Looper lets Looper.loop return, so the thread's run method ends.
                handler.getLooper().quit();
                handler.getLooper().getThread().interrupt();
                handler = null;
            }

            if (ValueChecks.isNonEmptyValue(handlerThread)) {
                handlerThread.interrupt();
                handlerThread = null;
            }

        } catch (Exception e) {
            // Both fields are cleared even on failure, so the next startHandlerThread builds a
            // fresh thread.
            handler = null;
            handlerThread = null;
            logger.logException(e, "stopHandler");
        }
    }

    public int getBitsPerSecond() {
        return bitsPerSecond;
    }

    public int getBitsPerMs() {
        return bitsPerMs;
    }

    /**
     * Returns the live array itself, which both tasks read and write directly.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public long getWritePosition() {
        return writePosition;
    }

    public int getChunkIndex() {
        return chunkIndex;

    }

    public void setChunkIndex(int idx) {
        chunkIndex = idx;
    }

    public void setWritePosition(long writePosition) {
        this.writePosition = writePosition;
    }

    @Override
    protected void finalize() {
        try {
            // stop() and destroy() call this directly as well as the garbage collector, so it can
            // run more than once.
            stopHandlerThread();
            if (ViewUtils.isNonEmpty(timestamps)) timestamps.clear();
        } finally {
            super.finalize();
        }
    }

    public boolean isPaused() {
        return this.getPlayState() ==  PLAYSTATE_PAUSED || paused;
    }

    public boolean isPlaying() {
        // True whenever the pause flag is clear, even before play(). False only while that flag is
        // set and the native state is not playing.
        return this.getPlayState() ==  PLAYSTATE_PLAYING || !paused;
    }

    public boolean isStopped() {
        return  this.getPlayState() == PLAYSTATE_STOPPED;
    }

    public boolean isStoppedState() {
        return this.getPlayState() == PLAYSTATE_STOPPED;
    }

    public void destroy() {
        stop();

        // stop() may already have shut the executors down and dropped them
        if (playExecutor != null) {
            playExecutor.shutdownNow();
            playExecutor = null;
        }
        if (writeExecutor != null) {
            writeExecutor.shutdownNow();
            writeExecutor = null;
        }

        // finalize runs here even when stop() skipped its teardown, so the handler thread is
        // stopped either way.
        finalize();
    }

    @Override
    synchronized public void pause() {
        // Skipped on an uninitialized track, where AudioTrack.pause throws IllegalStateException.
        // The flag is set before the native pause, so PlaybackTask stops writing.
        if (this.getState() != STATE_UNINITIALIZED) {
            logError("pauseAudio");
            paused = true;
            super.pause();
        }
    }

    @Override
    public void play() {

        // logTag is a static String, so play() of every instance shares this one lock; write()
        // takes none. pause() and stop() lock the instance instead.
        synchronized (logTag) {
            logVerbose("playAudio:" + getPlaybackRate());

            this.stopped = false;
            this.paused = false;


            // Only the first call sets the playback rate, applies the system music volume and
            // schedules PlaybackTask at once and then every 450 ms. Later calls only clear the
            // flags and resume the native track.
            if (!started) {
                started = true;
                setPlaybackRate(bitsPerSecond);
                AudioManager audio = (AudioManager) OGApplication.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
                int streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                applyVolume(streamVolume);
                try {
                    PlaybackTask pTask = new PlaybackTask(this);
                    if (!ViewUtils.isNonEmpty(playExecutor))
                        playExecutor = Executors.newScheduledThreadPool(30);
                    playTaskFuture = playExecutor.scheduleAtFixedRate(pTask, 0L
                    , 450L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

            super.play();
        }
    }

    @Override
    synchronized public void stop() {
        logError("stopAudio:" + isStopped()+ " isStop:"+stopped+ " state:" +
                ((isPaused()) ? "PLAYSTATE_PAUSED" :(isPlaying()) ? "PLAYSTATE_PLAYING" : (isStoppedState()) ? "PLAYSTATE_STOPPED" : "unknown"));

        try {
            // Teardown runs at most once per play(), since play() clears stopped and this branch
            // sets it.
            if (!stopped) {

                super.stop();
                logInfo("===================== send audio finished ===============");

                cancelTasks();

                // Both positions go back to 0 and the array is dropped before the native track is
                // flushed and released.
                writePosition = 0;
                chunkIndex = 0;
                buffer = null;
                stopped = true;

                this.flush();
                // release frees the native resources, so this track cannot be written to or played
                // after this.
                this.release();

                ViewUtils.logMemoryUsage();

                // Stops the handler thread and clears timestamps. queueChunk starts a new thread
                // when handler is null.
                finalize();
            }
        } catch (Exception e) {
            logger.logException(e, "stop");
        }
    }

    @Override
    public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        int numOfWroteBuffers = 0;

        // Takes no lock: a blocking write to a paused track waits for play(), which takes one.
        numOfWroteBuffers = super.write(audioData, offsetInBytes, sizeInBytes);
        // Returns the bytes written or a negative AudioTrack error code, which
        // PlaybackTask.writeChunk logs.
        return numOfWroteBuffers;


    }

    public void logError(String message) {
        Log.e(logTag, "[" + CallerTrace.currentMethodName() + "] " + message);
    }

    public void logVerbose(String message) {
        Log.v(logTag, "[" + CallerTrace.currentMethodName() + "] " + message);
    }

    public void logInfo(String message) {
        Log.i(logTag, "[" + CallerTrace.currentMethodName() + "] " + message);
    }

    public void queueChunk(PacketHeader chunk) {
        // Size, sequence number and timestamp are recorded before the task is built.
        totalQueuedBytes += chunk.getPayload().length;
        chunkIds.add(chunk.getSeq());
        timestamps.add(chunk.getTimeStamp());
        BufferWriteTask task = new BufferWriteTask(this, chunk);

        // handler is null after stop() or stopHandlerThread, so the Looper thread is started again
        // here.
        if (!ViewUtils.isNonEmpty(handler))
            startHandlerThread();

        // Tasks run on the single Looper thread in post order, so each one reads the writePosition
        // left by the one before it.
        ViewUtils.postRunnable(handler, task);
    }

    public void applyVolume(int localStreamVolume) {
        try {
            // setVolume(float) exists from API 21 onward. The integer stream volume index is
            // passed as the gain, and older versions use setStereoVolume with the same value on
            // both channels.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                setVolume(localStreamVolume);
            } else {
                setStereoVolume(localStreamVolume, localStreamVolume);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
