/*
 * Copies one received chunk's payload into the track's whole-stream byte array, on the Looper
 * thread that StreamingAudioTrack.queueChunk posts it to. The array, its size and the payload are
 * captured when the task is built. The write position is read and advanced only when the task
 * runs, so tasks run in post order lay chunks back to back.
 */
package com.ralvovo.dragon.media;

import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;

import app.proto.packet.PacketHeader;

/**
 * Copies a received chunk into the track's buffer at the current write position
 *
 */
public class BufferWriteTask implements Runnable {

    private final long chunkTimestamp;
    private final int bufferLimit;
     private StreamingAudioTrack player;
    private final byte[] chunkData;
    private byte[] targetBuffer;

    public BufferWriteTask(StreamingAudioTrack player, PacketHeader chunk) {

        this.player = player;
        this.chunkData = chunk.getPayload();
        this.targetBuffer = player.getBuffer();
        this.chunkTimestamp = chunk.getTimeStamp();
        this.bufferLimit = player.getBufferSize();
        final int sequence = chunk.getSeq();
    }

    @Override
    public void run() {

        try {
            // With an empty array or payload nothing is copied and the write position stays where
            // it was.
            if (ValueChecks.isNonEmptyValue(targetBuffer) &&
                    (ViewUtils.isNonEmpty(chunkData) &&
                            ViewUtils.isNonEmpty(chunkData.length))) {

                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                final long writePosition = player.getWritePosition();
                final int bitsPerMs = player.getBitsPerMs();
                final int playPosition = (int) writePosition;
                final int transferLimit = playPosition + chunkData.length;

                // Bytes past the buffer end are dropped, but the position still moves by the full
                // length. With a 4096-byte buffer, position 4000 and a 200-byte chunk, 96 bytes
                // are copied and the position becomes 4200.
                for (int i = playPosition; i < transferLimit; i++) {
                    if (i < bufferLimit) {
                        targetBuffer[i] = chunkData[i - playPosition];
                    }
                }

                player.setWritePosition(playPosition + chunkData.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
