// Stand-in for sherpa-onnx's Kotlin API (no registry here serves its .aar): the same class names,
// handing the work to the C library libsherpa-onnx-c-api.so through JNA. Struct offsets: 1.13.8's
// c-api.h on LP64 (aarch64 and x86_64 alike).
package com.k2fsa.sherpa.onnx

import com.sun.jna.FunctionMapper
import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer

/** The C API's functions, named here without their "SherpaOnnx" prefix. */
internal interface CApi : Library {
    fun CreateVoiceActivityDetector(config: Pointer, bufferSeconds: Float): Pointer?
    fun DestroyVoiceActivityDetector(vad: Pointer)
    fun VoiceActivityDetectorAcceptWaveform(vad: Pointer, samples: FloatArray, n: Int)
    fun VoiceActivityDetectorEmpty(vad: Pointer): Int
    fun VoiceActivityDetectorDetected(vad: Pointer): Int
    fun VoiceActivityDetectorFront(vad: Pointer): Pointer
    fun DestroySpeechSegment(segment: Pointer)
    fun VoiceActivityDetectorClear(vad: Pointer)
    fun VoiceActivityDetectorReset(vad: Pointer)
    fun VoiceActivityDetectorFlush(vad: Pointer)

    fun CreateOfflineRecognizer(config: Pointer): Pointer?
    fun DestroyOfflineRecognizer(recognizer: Pointer)
    fun CreateOfflineStream(recognizer: Pointer): Pointer
    fun DestroyOfflineStream(stream: Pointer)
    fun AcceptWaveformOffline(stream: Pointer, sampleRate: Int, samples: FloatArray, n: Int)
    fun DecodeOfflineStream(recognizer: Pointer, stream: Pointer)
    fun GetOfflineStreamResult(stream: Pointer): Pointer
    fun DestroyOfflineRecognizerResult(result: Pointer)

    fun CreateOfflineTts(config: Pointer): Pointer?
    fun DestroyOfflineTts(tts: Pointer)
    fun OfflineTtsSampleRate(tts: Pointer): Int
    fun OfflineTtsNumSpeakers(tts: Pointer): Int
    fun OfflineTtsGenerate(tts: Pointer, text: String, sid: Int, speed: Float): Pointer?
    fun DestroyOfflineTtsGeneratedAudio(audio: Pointer)
}

/** The engine, found on jna.library.path. */
private val sherpa: CApi by lazy {
    val options = mapOf(
        Library.OPTION_FUNCTION_MAPPER to FunctionMapper { _, method -> "SherpaOnnx" + method.name },
        Library.OPTION_STRING_ENCODING to "UTF-8",
    )
    Native.load("sherpa-onnx-c-api", CApi::class.java, options)
}

/** A zeroed C struct (zero fields take the engine's defaults) that keeps its strings alive. */
private class CStruct(size: Long) : Memory(size) {
    private val strings = mutableListOf<Memory>()

    init { clear() }

    /** Points the char* at [offset] to a copy of [value]. */
    fun string(offset: Long, value: String) {
        val s = Memory(value.toByteArray().size + 1L).apply { setString(0, value, "UTF-8") }
        strings += s
        setPointer(offset, s)
    }
}

/** [handle], or an error naming [what] could not be created. */
private fun created(what: String, handle: Pointer?): Pointer =
    handle ?: error("sherpa-onnx could not create the $what: check the model files")

private fun floats(p: Pointer?, n: Int): FloatArray = if (p == null || n <= 0) FloatArray(0) else p.getFloatArray(0, n)

class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val windowSize: Int,
    val maxSpeechDuration: Float,
)

class VadModelConfig(val sileroVadModelConfig: SileroVadModelConfig, val sampleRate: Int, val numThreads: Int, val provider: String)

/** One utterance: the position of its first sample in the input, and its samples. */
class SpeechSegment(val start: Int, val samples: FloatArray)

/** Voice activity detector: cuts the samples it is fed into speech segments. */
class Vad(config: VadModelConfig) {
    private val handle: Pointer

    // Unlike sherpa-onnx's Vad, OfflineRecognizer and OfflineTts, these take no AssetManager;
    // models are read from file paths.
    init {
        val silero = config.sileroVadModelConfig
        val c = CStruct(88)
        c.string(0, silero.model)
        c.setFloat(8, silero.threshold)
        c.setFloat(12, silero.minSilenceDuration)
        c.setFloat(16, silero.minSpeechDuration)
        c.setInt(20, silero.windowSize)
        c.setFloat(24, silero.maxSpeechDuration)
        c.setInt(32, config.sampleRate)
        c.setInt(36, config.numThreads)
        c.string(40, config.provider)
        handle = created("voice activity detector", sherpa.CreateVoiceActivityDetector(c, 30f))
    }

    fun acceptWaveform(samples: FloatArray) = sherpa.VoiceActivityDetectorAcceptWaveform(handle, samples, samples.size)

    /** True when no finished segment is queued. */
    fun empty(): Boolean = sherpa.VoiceActivityDetectorEmpty(handle) != 0

    /** True while the input is inside speech. */
    fun isSpeechDetected(): Boolean = sherpa.VoiceActivityDetectorDetected(handle) != 0

    /** The oldest queued segment (the queue must not be [empty]). */
    fun front(): SpeechSegment {
        val p = sherpa.VoiceActivityDetectorFront(handle)
        try {
            return SpeechSegment(p.getInt(0), floats(p.getPointer(8), p.getInt(16)))
        } finally {
            sherpa.DestroySpeechSegment(p)
        }
    }

    fun clear() = sherpa.VoiceActivityDetectorClear(handle)

    /** Starts over: no segments, no state, sample positions from 0. */
    fun reset() = sherpa.VoiceActivityDetectorReset(handle)

    /** Ends the input: speech still open becomes a segment. */
    fun flush() = sherpa.VoiceActivityDetectorFlush(handle)

    fun release() = sherpa.DestroyVoiceActivityDetector(handle)
}

class OfflineWhisperModelConfig(
    val encoder: String,
    val decoder: String,
    val language: String,
    val task: String,
    val tailPaddings: Int,
)

class OfflineNemoEncDecCtcModelConfig(val model: String)

/** The speech-to-text model: [whisper] or [nemo], with its tokens. */
class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig? = null,
    val nemo: OfflineNemoEncDecCtcModelConfig? = null,
    val tokens: String,
    val numThreads: Int,
    val modelType: String,
)

class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

/** The audio of one utterance. */
class OfflineStream internal constructor(internal val handle: Pointer) {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) =
        sherpa.AcceptWaveformOffline(handle, sampleRate, samples, samples.size)

    fun release() = sherpa.DestroyOfflineStream(handle)
}

/** Offline speech-to-text: decodes whole utterances. */
class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val handle: Pointer

    init {
        val m = config.modelConfig
        val c = CStruct(608)  // the model config starts at 8
        m.nemo?.let { c.string(40, it.model) }
        m.whisper?.let {
            c.string(48, it.encoder)
            c.string(56, it.decoder)
            c.string(64, it.language)
            c.string(72, it.task)
            c.setInt(80, it.tailPaddings)
        }
        c.string(104, m.tokens)
        c.setInt(112, m.numThreads)
        c.string(128, m.modelType)
        handle = created("offline recognizer", sherpa.CreateOfflineRecognizer(c))
    }

    fun createStream() = OfflineStream(sherpa.CreateOfflineStream(handle))

    fun decode(stream: OfflineStream) = sherpa.DecodeOfflineStream(handle, stream.handle)

    fun getResult(stream: OfflineStream): OfflineRecognizerResult {
        val r = sherpa.GetOfflineStreamResult(stream.handle)
        try {
            // Only the text is read; sherpa-onnx's result also carries tokens and timestamps.
            return OfflineRecognizerResult(r.getPointer(0)?.getString(0, "UTF-8").orEmpty())
        } finally {
            sherpa.DestroyOfflineRecognizerResult(r)
        }
    }

    fun release() = sherpa.DestroyOfflineRecognizer(handle)
}

class OfflineTtsVitsModelConfig(val model: String, val tokens: String, val dataDir: String)

class OfflineTtsKittenModelConfig(val model: String, val voices: String, val tokens: String, val dataDir: String)

/** Kokoro voice files; [lexicon] lists files, comma-separated. */
class OfflineTtsKokoroModelConfig(
    val model: String,
    val voices: String,
    val tokens: String,
    val dataDir: String,
    val dictDir: String,
    val lexicon: String,
)

/** The voice: [vits], [kitten] or [kokoro]. */
class OfflineTtsModelConfig {
    var numThreads: Int = 1
    var vits: OfflineTtsVitsModelConfig? = null
    var kitten: OfflineTtsKittenModelConfig? = null
    var kokoro: OfflineTtsKokoroModelConfig? = null
}

class OfflineTtsConfig(val model: OfflineTtsModelConfig)

/**
 * Unlike sherpa-onnx's GeneratedAudio, this holds no sample rate; it is read from
 * OfflineTts.sampleRate().
 */
class GeneratedAudio(val samples: FloatArray)

/** Offline text-to-speech. */
class OfflineTts(config: OfflineTtsConfig) {
    private val handle: Pointer

    init {
        val m = config.model
        val c = CStruct(448)
        m.vits?.let {
            c.string(0, it.model)
            c.string(16, it.tokens)
            c.string(24, it.dataDir)
        }
        c.setInt(56, m.numThreads)
        m.kokoro?.let {
            c.string(128, it.model)
            c.string(136, it.voices)
            c.string(144, it.tokens)
            c.string(152, it.dataDir)
            c.string(168, it.dictDir)
            c.string(176, it.lexicon)
        }
        m.kitten?.let {
            c.string(192, it.model)
            c.string(200, it.voices)
            c.string(208, it.tokens)
            c.string(216, it.dataDir)
        }
        handle = created("offline TTS", sherpa.CreateOfflineTts(c))
    }

    fun sampleRate(): Int = sherpa.OfflineTtsSampleRate(handle)

    fun numSpeakers(): Int = sherpa.OfflineTtsNumSpeakers(handle)

    /** Speaks [text] as speaker [sid] at [speed]; no samples when the engine makes no audio. */
    fun generate(text: String, sid: Int, speed: Float): GeneratedAudio {
        val a = sherpa.OfflineTtsGenerate(handle, text, sid, speed) ?: return GeneratedAudio(FloatArray(0))
        try {
            return GeneratedAudio(floats(a.getPointer(0), a.getInt(8)))
        } finally {
            sherpa.DestroyOfflineTtsGeneratedAudio(a)
        }
    }

    fun release() = sherpa.DestroyOfflineTts(handle)
}
