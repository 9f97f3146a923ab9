package com.quavelia.maps

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * On-device text-to-speech for turn-by-turn cues.
 */
class TtsSpeaker(context: Context) {
    /**
     * Set by the init callback; speech requested before success is dropped.
     */
    private var ready = false
    private val engine: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) ready = true
    }

    /** Speak [text]; when [flush] it interrupts the current utterance instead of queueing. */
    fun speak(text: String, flush: Boolean = false) {
        if (!ready || text.isBlank()) return
        try { engine.language = Locale.US } catch (_: Throwable) {}
        val mode = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        // Utterance id is the text's hash, so identical texts share an id.
        engine.speak(text, mode, null, text.hashCode().toString())
    }

    /**
     * Exceptions from stop or shutdown are swallowed.
     */
    fun shutdown() = try { engine.stop(); engine.shutdown() } catch (_: Throwable) {}
}
