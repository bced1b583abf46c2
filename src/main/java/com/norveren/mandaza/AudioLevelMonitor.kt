/*
 * Samples microphone loudness every 50 ms while started and exposes it as a smoothed Compose state
 * value from 0 to 1. start builds a MediaRecorder that writes to /dev/null, so only its amplitude
 * readings are used, then launches a polling loop on the main dispatcher. stop cancels that loop,
 * releases the recorder and resets the level. start does nothing while a recorder exists, so each
 * start pairs with a stop.
 */
package com.norveren.mandaza

import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Estimates mic loudness for optional visualizer reactivity. */
class AudioLevelMonitor {
    var level by mutableFloatStateOf(0f)
        private set

    private var recorder: MediaRecorder? = null
    private var polling: Job? = null

    fun start() {
        if (recorder != null) return
        // Any setup failure, such as a denied mic permission, releases the half-set-up recorder and
        // leaves recorder null and the level at zero.
        var created: MediaRecorder? = null
        recorder = runCatching {
            MediaRecorder().also { created = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile("/dev/null")
                prepare()
                start()
            }
        }.onFailure { created?.release() }.getOrNull()
        val active = recorder
        if (active != null) {
            polling = CoroutineScope(Dispatchers.Main).launch {
                while (isActive) {
                    // A failed read counts as silence instead of ending the loop.
                    val amplitude = runCatching { active.maxAmplitude }.getOrDefault(0)
                    // A reading of 7,000 gives 0.5, and anything at or above 14,000 clamps to 1.
                    val normalized = (amplitude / 14_000f).coerceIn(0f, 1f)
                    // Each tick keeps 72% of the previous level, so from 0 a steady full-scale
                    // input gives 0.28 after one tick and about 0.48 after two.
                    level = level * 0.72f + normalized * 0.28f
                    delay(50)
                }
            }
        } else {
            level = 0f
        }
    }

    fun stop() {
        // Polling is cancelled before release so the loop stops reading the recorder.
        polling?.cancel()
        polling = null
        // A failing stop is ignored so that release and the reset below still run.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        level = 0f
    }
}
