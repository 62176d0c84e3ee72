/*
 * Builds TtsEngine for the piper, kitten and kokoro voices under MODELS and checks what each
 * reports and produces. That covers sample rate, speaker count, an exact sample count for one
 * sentence, half that count at speed 2, and more for a longer sentence. Kokoro also shows that its
 * speakers differ in pitch and that Chinese text produces audio. The last test checks the messages
 * for an unknown kind and an absent folder.
 */
package com.jalmeria.speech

import org.junit.Assert.*
import org.junit.Test

class TtsEngineTest {
    /** [kind]'s voice in [dir] has [rate] and [speakers], and says "Hello world." in [hello] samples at speed 1. */
    private fun speaks(kind: String, dir: String, rate: Int, speakers: Int, hello: Int) {
        val tts = TtsEngine(MODELS, kind, dir, 1)
        assertEquals(rate, tts.sampleRate)
        assertEquals(speakers, tts.numSpeakers)
        assertEquals(hello, tts.generate("Hello world.", 0, 1f).size)
        // Speed 2 must halve the length exactly, so piper's 31744 samples become 15872.
        assertEquals(hello / 2, tts.generate("Hello world.", 0, 2f).size)
        assertTrue(tts.generate("This is a much longer sentence to speak out loud.", 0, 1f).size > hello)
        tts.release()
    }

    @Test
    fun piperSpeaks() = speaks("piper", "vits-piper-en_US-amy-low", 22050, 1, 31744)

    @Test
    fun kittenSpeaks() = speaks("kitten", "kitten-mini-en-v0_8", 24000, 8, 36864)

    /** The frequency of a 24 kHz tone, from its zero crossings. */
    private fun tone(x: FloatArray) = (1 until x.size).count { (x[it - 1] < 0) != (x[it] < 0) } * 24000.0 / (2 * x.size)

    @Test
    fun kokoroSpeaksEachSpeakerAndChineseThroughTheLexicon() {
        speaks("kokoro", "kokoro-multi-lang-v1_0", 24000, 3, 34816)
        val tts = TtsEngine(MODELS, "kokoro", "kokoro-multi-lang-v1_0", 1)
        // A 200 Hz tone over 34816 samples crosses zero about 580 times, and 580 × 24000 / 69632 ≈
        // 199.9.
        assertEquals(200.0, tone(tts.generate("Hello world.", 0, 1f)), 2.0)
        assertEquals(250.0, tone(tts.generate("Hello world.", 1, 1f)), 2.0)
        assertEquals(14336, tts.generate("你好", 0, 1f).size)
        tts.release()
    }

    @Test
    fun unknownKindAndMissingFolderAreNamed() {
        // The kitten folder exists, so only the kind can be wrong.
        val kind = assertThrows(IllegalArgumentException::class.java) { TtsEngine(MODELS, "espeak", "kitten-mini-en-v0_8", 1) }
        assertEquals("unknown engine kind: espeak", kind.message)
        val dir = assertThrows(IllegalArgumentException::class.java) { TtsEngine(MODELS, "piper", "no-voice", 1) }
        assertEquals("model folder not found: $MODELS/no-voice", dir.message)
    }
}
