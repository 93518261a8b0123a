package com.ralvovo.dragon.media

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays the camera's decoded audio (16-bit mono PCM) on one AudioTrack. The live-view screen sets
 * the sample rate, starts playback, queues each audio packet and stops; a full queue drops its
 * oldest buffer.
 */
class AudioPlayer private constructor() {

    companion object {
        private val instance = AudioPlayer()

        fun getInstance(): AudioPlayer = instance
    }

    private val queue = LinkedBlockingQueue<ByteArray>(50)
    private var sampleRate = 8000
    private var track: AudioTrack? = null
    @Volatile
    private var worker: Thread? = null

    @Synchronized
    fun configure(context: Context, sampleRate: Int) {
        this.sampleRate = if (sampleRate > 0) sampleRate else 8000
    }

    @Synchronized
    fun startPlayback() {
        if (worker != null) return
        val minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, sampleRate / 5), AudioTrack.MODE_STREAM)
        queue.clear()
        t.play()
        track = t
        worker = Thread({ play(t) }, "AudioPlayer").also { it.start() }
    }

    fun enqueue(pcm: ByteArray?) {
        if (pcm == null || worker == null) return
        val copy = pcm.copyOf()
        while (!queue.offer(copy)) {
            queue.poll()
        }
    }

    /** Stops on another thread, so the caller never waits for the track. */
    fun stopAsync() {
        val w: Thread?
        val t: AudioTrack?
        synchronized(this) {
            w = worker
            t = track
            worker = null
            track = null
        }
        if (w == null) return
        Thread {
            w.interrupt()
            try {
                w.join(1000)
            } catch (e: InterruptedException) {
                // go on releasing
            }
            try {
                t?.stop()
            } catch (e: IllegalStateException) {
                // never started
            }
            t?.release()
            queue.clear()
        }.start()
    }

    private fun play(t: AudioTrack) {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val buf = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                t.write(buf, 0, buf.size)
            }
        } catch (e: InterruptedException) {
            // stopped
        }
    }
}
