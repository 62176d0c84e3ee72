package com.jalmeria.speech

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Offline voice listener: Silero VAD segments the mic stream into utterances,
 * keeping the words around each segment (PAD) and capping the total listening
 * time (MAX_UTTERANCE_MS).
 */
class Listener(modelRoot: String, threads: Int) {
    private val vad: Vad

    /** Mic RMS level 0..1 for the UI to animate; reset to 0 when capture ends. */
    @Volatile var level = 0f

    /**
     * Holds every window since capture began, so a VAD segment start indexes it directly; both
     * restart at zero in each listen().
     */
    private var all = FloatArray(0)   // rolling buffer, absolute sample positions
    private var allSize = 0
    private var lastStart = 0

    @Volatile private var cancelled = false
    @Volatile private var stopRequested = false

    /** Cancel an in-flight listen(): it returns (empty/partial) ASAP. */
    fun cancel() { cancelled = true }

    /** Force-end the current listen() and return whatever was heard so far. */
    fun finish() { stopRequested = true }

    init {
        val config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = File(modelRoot, "silero_vad_v5.onnx").path,
                threshold = 0.45f,
                minSilenceDuration = 1.0f,
                minSpeechDuration = 0.25f,
                windowSize = WINDOW,
                maxSpeechDuration = 20.0f,
            ),
            sampleRate = RATE,
            numThreads = threads,
            provider = "cpu",
        )
        vad = Vad(config = config)
    }

    /**
     * Listen until the first VAD segment completes (speech + trailing silence),
     * return it padded with PAD samples of surrounding audio. Returns empty if
     * nothing was heard within [timeoutSeconds] or the source ran out.
     */
    fun listen(timeoutSeconds: Int, debugWav: String?): FloatArray {
        cancelled = false
        stopRequested = false
        // Restarts VAD sample positions at zero to match the cleared `all` buffer; otherwise
        // withContext would slice the wrong audio.
        vad.reset()
        val wav = debugWav?.let { File(it).takeIf { f -> f.isFile } }?.let { readWav(it) }
        return if (wav != null) fromSamples(wav) else fromMic(timeoutSeconds)
    }

    private fun fromSamples(x: FloatArray): FloatArray {
        all = FloatArray(0)
        allSize = 0
        var off = 0
        while (off + WINDOW <= x.size && !cancelled) {
            val w = x.copyOfRange(off, off + WINDOW)
            keep(w)
            vad.acceptWaveform(w)
            takeSegment()?.let { return withContext(it) }
            off += WINDOW
        }
        vad.flush()
        takeSegment()?.let { return withContext(it) }
        return FloatArray(0)
    }

    @SuppressLint("MissingPermission")
    private fun fromMic(timeoutSeconds: Int): FloatArray {
        val bufSize = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(bufSize, WINDOW * 8)
        )
        check(recorder.state == AudioRecord.STATE_INITIALIZED) { "microphone unavailable (permission?)" }

        val buf = ShortArray(WINDOW)
        val start = System.currentTimeMillis()
        // This timeout applies only until speech is first detected; after that only
        // MAX_UTTERANCE_MS or finish()/cancel() end capture.
        val deadline = start + timeoutSeconds * 1000L
        var heardSpeech = false
        all = FloatArray(0)
        allSize = 0
        try {
            recorder.startRecording()
            while (!cancelled && !stopRequested) {
                val now = System.currentTimeMillis()
                if (!heardSpeech && now > deadline) break
                // Hard cap even while speech continues: at 25 s the loop ends and the flush below
                // returns the partial segment.
                if (now - start > MAX_UTTERANCE_MS) break
                var read = 0
                while (read < WINDOW) {
                    val n = recorder.read(buf, read, WINDOW - read)
                    // A read error or end of stream returns empty and drops buffered audio; the
                    // finally block still releases the recorder.
                    if (n <= 0) return FloatArray(0)
                    read += n
                }
                val w = FloatArray(WINDOW) { buf[it] / 32768f }
                var sum = 0.0
                for (s in w) sum += s * s
                // RMS scaled by 8 and clamped, so RMS 0.05 shows as 0.4 and anything from 0.125 up
                // shows as 1.
                level = minOf(1f, sqrt(sum / WINDOW).toFloat() * 8f)
                keep(w)
                vad.acceptWaveform(w)
                if (vad.isSpeechDetected()) heardSpeech = true
                takeSegment()?.let { return withContext(it) }
            }
            // timed out / cancelled / force-finish: hand over whatever the VAD has
            // (even mid-speech) rather than discarding it.
            vad.flush()
            takeSegment()?.let { return withContext(it) }
            return FloatArray(0)
        } finally {
            recorder.stop()
            recorder.release()
            level = 0f
        }
    }

    private fun keep(w: FloatArray) {
        if (allSize + w.size > all.size) {
            // Grows by doubling, and to at least 8 s (128,000 samples) on first use, so appends
            // stay amortised O(1).
            all = all.copyOf(maxOf(all.size * 2, allSize + w.size, RATE * 8))
        }
        System.arraycopy(w, 0, all, allSize, w.size)
        allSize += w.size
    }

    private fun takeSegment(): FloatArray? {
        if (vad.empty()) return null
        val segment = vad.front()
        lastStart = segment.start
        val samples = segment.samples
        // Clears every queued segment, so only the first completed segment is ever returned.
        vad.clear()
        return samples
    }

    private fun withContext(seg: FloatArray): FloatArray {
        // Widens the segment by PAD (0.3 s at 16 kHz) each side, clamped to recorded audio; e.g.
        // start 1000 gives a = 0.
        val a = maxOf(0, lastStart - PAD)
        val b = minOf(allSize, lastStart + seg.size + PAD)
        // Falls back to the bare segment when the buffered range can't cover it.
        var out = if (lastStart >= 0 && b - a >= seg.size && b <= allSize) {
            all.copyOfRange(a, b)
        } else {
            seg
        }
        // normalize quiet speech so the sherpa decoder gets a usable level
        var peak = 0f
        for (s in out) if (abs(s) > peak) peak = abs(s)
        // Peaks below 0.005 are treated as silence and above 0.5 as loud enough. Gain targets a
        // 0.7 peak, capped at 12x: peak 0.1 gets 7x, peak 0.02 gets 12x.
        if (peak in 0.005f..0.5f) {
            val gain = minOf(0.7f / peak, 12f)
            out = FloatArray(out.size) { out[it] * gain }
        }
        return out
    }

    private fun readWav(f: File): FloatArray {
        val bytes = f.readBytes()
        val n = (bytes.size - 44) / 2  // assume PCM16 mono after the 44-byte header
        return FloatArray(n) { i ->
            val lo = bytes[44 + i * 2].toInt() and 0xFF
            val hi = bytes[44 + i * 2 + 1].toInt()
            ((hi shl 8) or lo).toShort() / 32768f
        }
    }

    fun release() {
        vad.release()
    }

    private companion object {
        /**
         * 512 samples = 32 ms per window at 16 kHz.
         */
        const val WINDOW = 512            // silero v5 requires 512 @ 16kHz
        const val RATE = 16_000
        const val PAD = 4800              // words around each segment
        const val MAX_UTTERANCE_MS = 25_000L
    }
}
