/*
 * Builds one sherpa-onnx offline recognizer when constructed: a NeMo CTC model when size is
 * "parakeet", otherwise a Whisper model from a folder named after size. The recognizer is then
 * reused for every transcribe call. The factories stop with require if the model folder is
 * missing, and find stops with error if a file is absent, so construction throws instead of
 * returning an unusable engine. Each transcribe call creates and releases its own stream, so calls
 * can be repeated until release frees the recognizer.
 */
package com.jalmeria.speech

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File

/**
 * Offline speech-to-text over sherpa-onnx (Whisper by default; Parakeet via
 * OfflineNemoEncDecCtcModelConfig when size is "parakeet").
 */
class SttEngine(modelRoot: String, size: String, language: String, threads: Int) {
    /**
     * The match is exact, so "Parakeet" goes to whisper and looks for a
     * sherpa-onnx-whisper-Parakeet folder.
     */
    private val recognizer: OfflineRecognizer =
        if (size == "parakeet") parakeet(modelRoot, threads)
        else whisper(modelRoot, size, language, threads)

    /**
     * Decodes the whole buffer in a single pass. The sample rate is passed through with the
     * samples.
     */
    fun transcribe(samples: FloatArray, sampleRate: Int): String {
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)
            // Trimming removes leading and trailing whitespace from the recognizer's text.
            return recognizer.getResult(stream).text.trim()
        } finally {
            // Releasing in finally frees the stream even when decode or getResult throws.
            stream.release()
        }
    }

    fun release() {
        recognizer.release()
    }

    private companion object {
        /**
         * NVIDIA Parakeet via sherpa-onnx: a NeMo CTC model rather than
         * Whisper, so it needs its own config factory.
         */
        const val PARAKEET_DIR = "sherpa-onnx-nemo-parakeet_tdt_ctc_110m-en-36000-int8"

        /**
         * Uses the fixed PARAKEET_DIR folder and the exact names model.int8.onnx and tokens.txt,
         * whereas whisper searches for its files by name fragments.
         */
        fun parakeet(modelRoot: String, threads: Int): OfflineRecognizer {
            val dir = File(modelRoot, PARAKEET_DIR)
            require(dir.isDirectory) { "model folder not found: $dir" }
            val config = OfflineRecognizerConfig(
                modelConfig = OfflineModelConfig(
                    nemo = OfflineNemoEncDecCtcModelConfig(
                        model = File(dir, "model.int8.onnx").path,
                    ),
                    tokens = File(dir, "tokens.txt").path,
                    numThreads = threads,
                    modelType = "nemo_ctc",
                )
            )
            return OfflineRecognizer(config = config)
        }

        fun whisper(modelRoot: String, size: String, language: String, threads: Int): OfflineRecognizer {
            // For size "small" this resolves to modelRoot/sherpa-onnx-whisper-small.
            val dir = File(modelRoot, "sherpa-onnx-whisper-$size")
            require(dir.isDirectory) { "model folder not found: $dir" }
            // Encoder and decoder files must be the int8 variants.
            val config = OfflineRecognizerConfig(
                modelConfig = OfflineModelConfig(
                    whisper = OfflineWhisperModelConfig(
                        encoder = find(dir, arrayOf("encoder", "int8"), ".onnx"),
                        decoder = find(dir, arrayOf("decoder", "int8"), ".onnx"),
                        language = language,
                        task = "transcribe",
                        tailPaddings = -1,
                    ),
                    tokens = find(dir, arrayOf("tokens"), ".txt"),
                    numThreads = threads,
                    modelType = "whisper",
                )
            )
            return OfflineRecognizer(config = config)
        }

        /** Path of the shortest-named file ending in [suffix] and containing every entry of [contains]. */
        private fun find(dir: File, contains: Array<String>, suffix: String): String {
            // listFiles gives null for a path it cannot list; orEmpty turns that into no matches,
            // which ends in the error below.
            val matches = dir.listFiles()
                ?.filter { it.name.endsWith(suffix) && contains.all { c -> it.name.contains(c) } }
                .orEmpty()
            // The shortest name wins. For example, if encoder.int8.onnx and tiny-encoder.int8.onnx
            // are both present, encoder.int8.onnx is chosen.
            val best = matches.minByOrNull { it.name.length }
            return best?.path
                ?: error("no *${contains.joinToString("*")}*$suffix in $dir")
        }
    }
}
