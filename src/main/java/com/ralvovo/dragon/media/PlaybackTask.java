/*
 * StreamingAudioTrack.play runs this every 450 ms, and each run feeds the next fixed slice of the
 * track's shared buffer into the AudioTrack. The slice start is the track's chunk index times 8000
 * bytes. The index advances after each write, so slices go out in order whether or not
 * BufferWriteTask has filled them yet. A run whose slice starts past the buffer end destroys the
 * track instead of writing.
 */
package com.ralvovo.dragon.media;

import android.media.AudioTrack;

import com.ralvovo.dragon.util.ValueChecks;

public class PlaybackTask implements Runnable {
    private int bufferLength;
    private int chunkBytes;
    private StreamingAudioTrack player;
    private byte[] buffer;

    public PlaybackTask(StreamingAudioTrack player) {
        this.player = player;
        this.bufferLength = player.getBufferSize();

        final int bitsPerSecond = player.getBitsPerSecond();

        buffer = player.getBuffer();
        // bufferLength ends up as the shared array's length, which equals getBufferSize for the
        // array the track's constructor allocated.
        this.bufferLength = buffer.length;

        // The slice size is a fixed byte count, whatever bitsPerSecond is.
        chunkBytes = 8000;

    }

    private void writeChunk(int playPosition, int transferLimit, int idx, int dataLength, boolean isLastChunk) {

        int wroteCount = 0;

        if (ValueChecks.isNonEmptyValue(buffer)) {
            // write returns the number of bytes accepted or a negative AudioTrack error code. Of
            // the arguments, only the start and the length reach it.
            wroteCount = player.write(buffer, playPosition, dataLength);

        }

        if (wroteCount < 0) {

            if (wroteCount == AudioTrack.ERROR_BAD_VALUE) {
                player.logError("AudioTrack ERROR_BAD_VALUE");
            } else if (wroteCount == AudioTrack.ERROR_INVALID_OPERATION) {
                player.logError("AudioTrack ERROR_INVALID_OPERATION");
            } else {
                player.logError("AudioTrack UNKNOWN:" + wroteCount);
            }

        }
    }

    @Override
    public void run() {

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // isPlaying is true whenever the pause flag is clear, so slices keep going out until
        // pause() sets that flag.
        if (player.isPlaying()) {
            player.logError("play ==> Play");

            try {

                int chunkIndex = player.getChunkIndex();
                // Index 3 gives a slice from byte 24000 up to 32000.
                int playPosition = chunkIndex * chunkBytes;
                int transferLimit = playPosition + chunkBytes;

                // A slice starting at or past the end of the buffer destroys the track. With 159744
                // bytes, index 19 spans 152000 to 159744 as a shorter final slice and index 20 ends
                // playback. The else branch below writes the final slice.
                if (!isInRange(playPosition, 0, bufferLength - 1)) {
                    player.logError("AudioTrack ERROR_OUT_OF_RANGE [ 0 - " + bufferLength + " ] : " + playPosition);
                    player.destroy();
                    return;
                }

                if (transferLimit < bufferLength) {
                    writeChunk(playPosition, transferLimit, chunkIndex, chunkBytes, false);
                } else {
                    int lastBytes = bufferLength - playPosition;
                    transferLimit = playPosition + lastBytes;
                    writeChunk(playPosition, transferLimit, chunkIndex, lastBytes, true);
                }

                // The index advances even when write returned an error code, so a failed slice is
                // not retried. An exception thrown before this line skips the advance.
                player.setChunkIndex(chunkIndex +1);

            } catch (Exception e) {
                player.logError("play ==> Exception: " + e);
            }
        } else {
            player.logError("play ==> Paused");
        }
    }

    private boolean isInRange(int value, int lowThreshold, int highThreshold) {
        // Both bounds are inclusive.
        return (lowThreshold <= value) && (value <= highThreshold);
    }

}
