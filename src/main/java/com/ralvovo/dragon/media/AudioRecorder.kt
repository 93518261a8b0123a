package com.ralvovo.dragon.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.Observable
import java.util.Observer

/**
 * Records the microphone (16-bit mono PCM) while at least one observer listens, and hands each
 * 20 ms of samples to the observers as a ShortArray. The first subscriber's sample rate is used.
 */
class AudioRecorder private constructor() {

    companion object {
        private val instance = AudioRecorder()

        fun getInstance(): AudioRecorder = instance
    }

    private val feed = object : Observable() {
        fun publish(samples: ShortArray) {
            setChanged()
            notifyObservers(samples)
        }
    }

    private var worker: Thread? = null

    @Synchronized
    fun subscribe(observer: Observer, sampleRate: Int) {
        feed.addObserver(observer)
        if (worker == null) {
            start(if (sampleRate > 0) sampleRate else 8000)
        }
    }

    @Synchronized
    fun unsubscribe(observer: Observer) {
        feed.deleteObserver(observer)
        if (feed.countObservers() == 0) {
            worker?.interrupt()
            worker = null
        }
    }

    private fun start(sampleRate: Int) {
        val minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, sampleRate / 5))
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        record.startRecording()
        worker = Thread({ capture(record, sampleRate / 50) }, "AudioRecorder").also { it.start() }
    }

    private fun capture(record: AudioRecord, frameSize: Int) {
        val buf = ShortArray(frameSize)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val n = record.read(buf, 0, buf.size)
                if (n < 0) break
                if (n > 0) feed.publish(buf.copyOf(n))
            }
        } finally {
            try {
                record.stop()
            } catch (e: IllegalStateException) {
                // not recording
            }
            record.release()
            synchronized(this) {
                if (worker === Thread.currentThread()) worker = null
            }
        }
    }
}
