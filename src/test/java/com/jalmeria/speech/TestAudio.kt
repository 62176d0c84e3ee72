package com.jalmeria.speech

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN

/** espeak-ng "Hello world." at 16 kHz, PCM16, with 0.5 s of silence before and 1.5 s after. */
val SPEECH_WAV = File("src/test/resources/speech.wav")

const val MODELS = "src/test/resources/models"

/** The samples of a PCM16 WAV with a 44-byte header. */
fun readWav(f: File): FloatArray {
    // Skips exactly 44 bytes, so a header with extra chunks would be read as samples.
    val pcm = ByteBuffer.wrap(f.readBytes(), 44, f.length().toInt() - 44).order(LITTLE_ENDIAN).asShortBuffer()
    return FloatArray(pcm.remaining()) { pcm.get(it) / 32768f }
}

/** A temporary WAV of [samples]. */
fun wavOf(samples: FloatArray): File {
    // The 44 header bytes stay zero; readWav skips them.
    val b = ByteBuffer.allocate(44 + samples.size * 2).order(LITTLE_ENDIAN).position(44)
    for (s in samples) b.putShort((s * 32768f).toInt().toShort())
    return File.createTempFile("speech", ".wav").apply { deleteOnExit(); writeBytes(b.array()) }
}
