/*
 * Short sound cues, generated as tones (the project has no sound files). Without a sound device the
 * cue is silently skipped.
 */
package com.obtelin.ticket.platform

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/** Les signaux sonores de l'application : fréquence (Hz) et durée (ms). */
enum class JpSound(val hz: Double, val ms: Int) { RadarPing(1_320.0, 140) }

object SoundFx {
    @Volatile
    private var enabled = true

    fun setEnabled(v: Boolean) { enabled = v }

    /** Joue le signal en arrière-plan ; ne lève jamais d'erreur. */
    fun play(s: JpSound) {
        if (!enabled) return
        thread(isDaemon = true, name = "sound") {
            runCatching {
                val rate = 22_050f
                val n = (rate * s.ms / 1000).toInt()
                // Sine tone with a linear fade-out, 16-bit mono.
                val pcm = ByteArray(n * 2)
                for (i in 0 until n) {
                    val v = (sin(2 * PI * s.hz * i / rate) * (1 - i.toDouble() / n) * 12_000).toInt()
                    pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
                }
                val fmt = AudioFormat(rate, 16, 1, true, false)
                AudioSystem.getSourceDataLine(fmt).run { open(fmt); start(); write(pcm, 0, pcm.size); drain(); close() }
            }
        }
    }
}
