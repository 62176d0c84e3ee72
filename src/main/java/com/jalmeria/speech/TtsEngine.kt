package com.jalmeria.speech

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKittenModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File

/**
 * Wraps one sherpa-onnx OfflineTts engine. The engine type is selected by [kind]
 * ("piper", "kitten" or "kokoro"); only the matching model-config block is populated,
 * with model files taken from the folder [dir] under [modelRoot].
 */
class TtsEngine(modelRoot: String, kind: String, dir: String, threads: Int) {
    private val tts: OfflineTts

    init {
        val d = File(modelRoot, dir)
        // Checked first, so a missing folder is reported as such rather than as a missing model
        // file.
        require(d.isDirectory) { "model folder not found: $d" }

        val modelConfig = OfflineTtsModelConfig()
        // Applies to whichever model kind is chosen below.
        modelConfig.numThreads = threads
        // Only the block for this kind is filled in; an unknown kind throws before any native
        // engine is created.
        when (kind) {
            "piper" -> modelConfig.vits = OfflineTtsVitsModelConfig(
                model = find(d, ".onnx"),
                tokens = File(d, "tokens.txt").path,
                dataDir = File(d, "espeak-ng-data").path,
            )

            "kitten" -> modelConfig.kitten = OfflineTtsKittenModelConfig(
                model = find(d, "model.onnx"),
                voices = File(d, "voices.bin").path,
                tokens = File(d, "tokens.txt").path,
                dataDir = File(d, "espeak-ng-data").path,
            )

            "kokoro" -> modelConfig.kokoro = OfflineTtsKokoroModelConfig(
                model = find(d, ".onnx"),
                voices = File(d, "voices.bin").path,
                tokens = File(d, "tokens.txt").path,
                dataDir = File(d, "espeak-ng-data").path,
                dictDir = File(d, "dict").path,
                lexicon = listOf("lexicon-us-en.txt", "lexicon-zh.txt")
                    .map { File(d, it) }.filter { it.exists() }.joinToString(",") { it.path },
            )

            else -> throw IllegalArgumentException("unknown engine kind: $kind")
        }
        tts = OfflineTts(config = OfflineTtsConfig(model = modelConfig))
    }

    val sampleRate: Int get() = tts.sampleRate()
    val numSpeakers: Int get() = tts.numSpeakers()

    /** Synthesizes [text] and returns the generated samples. */
    fun generate(text: String, speakerId: Int, speed: Float): FloatArray =
        tts.generate(text = text, sid = speakerId, speed = speed).samples

    fun release() = tts.release()

    /** Shortest file in [d] whose name ends with [suffix] (e.g. ".onnx", "model.onnx"). */
    private fun find(d: File, suffix: String): String {
        // Picks the shortest matching name, so "model.onnx" (10 chars) wins over "model.int8.onnx"
        // (15); an unreadable folder gives an empty list.
        val f = d.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(suffix) }
            .minByOrNull { it.name.length }
        // With no match this throws IllegalStateException, so construction fails instead of
        // building an engine without a model.
        return f?.path ?: error("no *$suffix in $d")
    }
}
