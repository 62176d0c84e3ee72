/*
 * Runs SttEngine on the models under MODELS. It checks Whisper tiny.en and Parakeet on the test
 * speech and on 2 s of zeros, and checks the errors raised when model files or folders are absent.
 * The size argument picks a folder named sherpa-onnx-…, so tiny.en is sherpa-onnx-whisper-tiny.en.
 */
package com.jalmeria.speech

import org.junit.Assert.*
import org.junit.Test
import java.io.File
import java.nio.file.Files

class SttEngineTest {
    private val speech = readWav(SPEECH_WAV)
    private val silence = FloatArray(2 * 16000)

    @Test
    fun whisperHearsSpeechAtItsRateAndNothingInSilence() {
        val stt = SttEngine(MODELS, "tiny.en", "en", 1)
        assertEquals("hello world", stt.transcribe(speech, 16000))
        // 0.5 s of speech at 8 kHz: taken as 16 kHz it would be too short for two words
        assertEquals("hello world", stt.transcribe(FloatArray(4000) { speech[8000 + 2 * it] }, 8000))
        assertEquals("", stt.transcribe(silence, 16000))
        stt.release()
    }

    @Test
    fun parakeetHearsSpeechAndNothingInSilence() {
        val stt = SttEngine(MODELS, "parakeet", "en", 1)
        assertEquals("hello", stt.transcribe(speech, 16000))
        assertEquals("", stt.transcribe(silence, 16000))
        stt.release()
    }

    @Test
    fun missingFilesAndFoldersAreNamed() {
        val root = Files.createTempDirectory("models").toFile()
        val dir = File(root, "sherpa-onnx-whisper-tiny.en").apply { mkdir() }
        // Copies the tiny.en folder without its encoder files, so only the encoder search fails.
        File(MODELS, dir.name).listFiles()!!.filter { "encoder" !in it.name }.forEach { it.copyTo(File(dir, it.name)) }
        val noEncoder = assertThrows(IllegalStateException::class.java) { SttEngine(root.path, "tiny.en", "en", 1) }
        assertEquals("no *encoder*int8*.onnx in $dir", noEncoder.message)
        for (size in listOf("base", "parakeet")) {
            val e = assertThrows(IllegalArgumentException::class.java) { SttEngine(root.path, size, "en", 1) }
            // Neither base nor parakeet has a folder in the temporary root, so both fail on the
            // folder rather than on a file.
            assertTrue(e.message!!.startsWith("model folder not found: $root/sherpa-onnx-"))
        }
        root.deleteRecursively()
    }
}
