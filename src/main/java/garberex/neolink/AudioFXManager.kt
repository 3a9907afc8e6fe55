/*
 * Keeps one shared set of Android audio effects (equalizer, bass boost, virtualizer, loudness
 * enhancer) bound to a single playback session, plus an optional visualizer that turns FFT
 * captures into 32 bar heights for a listener. attachToSession releases the previous effects,
 * builds new ones, then reapplies either stored custom bands or the current preset. Because of
 * this, state set earlier carries over to each new session. While no session is attached, the
 * effect references are null, so setter calls only record state.
 */
package garberex.neolink

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.media.audiofx.Visualizer
import android.util.Log
import kotlin.math.sqrt

object AudioFXManager {
    private const val TAG = "AudioFXManager"

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var visualizer: Visualizer? = null

    /**
     * Receives a 32-byte array per FFT capture, each value in 0..127.
     */
    var fftListener: ((ByteArray) -> Unit)? = null

    var isDolbyEnabled = false
        private set
    var currentPreset = "Cinema"
        private set

    /**
     * When non-null, these user gains take priority over the preset on the next attach.
     * enableDolby and setPreset clear them.
     */
    private var customBands: List<Double>? = null

    /**
     * Gains in dB for bands starting at index 0. On a device with fewer bands, only the first
     * values are used.
     */
    private val EQ_PRESETS = mapOf(
        "Flat" to listOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0),
        "Bass Boost" to listOf(6.0, 5.0, 3.0, 0.0, -1.0, -2.0, -2.0),
        "Treble" to listOf(-2.0, -1.0, 0.0, 2.0, 4.0, 5.0, 6.0),
        "Rock" to listOf(5.0, 3.0, -1.0, -2.0, 2.0, 4.0, 5.0),
        "Pop" to listOf(-1.0, 3.0, 4.0, 3.0, 0.0, -1.0, -2.0),
        "EDM" to listOf(4.0, 3.0, 0.0, -2.0, 2.0, 3.0, 5.0),
        "Cinema" to listOf(3.0, 2.0, 1.0, 0.0, 1.0, 2.0, 3.0),
        "Vocal" to listOf(-1.0, 0.0, 2.0, 4.0, 3.0, 1.0, 0.0),
        "Neo Bass" to listOf(8.0, 5.0, 2.0, 0.0, -2.0, 1.0, 3.0)
    )

    fun attachToSession(sessionId: Int) {
        // A session ID of 0 is ignored, and any effects already attached stay in place.
        if (sessionId == 0) return
        // Frees effects from the previous session before new ones replace the references.
        release()

        try {
            Log.d(TAG, "Attaching AudioFX to session ID: $sessionId")
            equalizer = Equalizer(0, sessionId)
            bassBoost = BassBoost(0, sessionId)
            virtualizer = Virtualizer(0, sessionId)
            loudnessEnhancer = LoudnessEnhancer(sessionId)

            // A visualizer failure is logged and leaves it null, so the other effects are still
            // configured.
            visualizer = runCatching { Visualizer(sessionId) }.onFailure { Log.e(TAG, "Visualizer unavailable", it) }.getOrNull()?.apply {
                captureSize = Visualizer.getCaptureSizeRange()[1]
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(viz: Visualizer?, waveform: ByteArray?, samplingRate: Int) {}
                    override fun onFftDataCapture(viz: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                        if (fft == null || fft.size < 4) return
                        // Reduce the spectrum to 32 bars, each holding the peak magnitude of its band
                        val bars = 32
                        val result = ByteArray(bars)
                        // Values are read as real/imaginary byte pairs, so halfSize is the bin
                        // count. With a 1024-byte capture, halfSize is 512 and bandSize is 16, so
                        // bar 0 spans bins 0..15.
                        val halfSize = fft.size / 2
                        // For tiny captures, such as 4 bytes, bandSize is 1. Only bars 0 and 1 get
                        // bins, and the rest stay 0.
                        val bandSize = maxOf(1, halfSize / bars)
                        for (i in 0 until bars) {
                            val start = i * bandSize
                            val end = minOf(start + bandSize, halfSize)
                            var maxAmp = 0L
                            for (k in start until end) {
                                val r = k * 2
                                val im = r + 1
                                if (im < fft.size) {
                                    val real = fft[r].toLong()
                                    val imag = fft[im].toLong()
                                    val mag = sqrt((real * real + imag * imag).toDouble()).toLong()
                                    if (mag > maxAmp) maxAmp = mag
                                }
                            }
                            // A pair of 40 and 30 gives magnitude 50, scaled to 75. Results above
                            // 127 are clamped.
                            val scaled = (maxAmp * 1.5).toLong().coerceIn(0L, 127L).toByte()
                            result[i] = scaled
                        }
                        fftListener?.invoke(result)
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                enabled = true
            }

            if (customBands != null) {
                setCustomEqualizer(customBands!!)
            } else {
                applyDolbySettings()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach AudioFX", e)
        }
    }

    fun enableDolby(enable: Boolean) {
        isDolbyEnabled = enable
        customBands = null
        applyDolbySettings()
    }

    fun setPreset(preset: String) {
        currentPreset = preset
        customBands = null
        applyDolbySettings()
    }

    fun setCustomEqualizer(bands: List<Double>) {
        customBands = bands
        try {
            equalizer?.enabled = true
            val numBands = equalizer?.numberOfBands ?: 0
            // Applies only as many gains as both the list and the device support.
            val minBands = minOf(bands.size, numBands.toInt())
            for (i in 0 until minBands) {
                val db = bands[i]
                // Converts dB to the millibel units of setBandLevel, so 2.5 dB becomes 250.
                val level = (db * 100).toInt().toShort()
                equalizer?.setBandLevel(i.toShort(), level)
            }

            // Apply immersive effects
            if (isDolbyEnabled) {
                bassBoost?.enabled = true
                bassBoost?.setStrength(600)
                virtualizer?.enabled = true
                virtualizer?.setStrength(800)
                loudnessEnhancer?.enabled = true
                loudnessEnhancer?.setTargetGain(1000)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting custom EQ", e)
        }
    }

    private fun applyDolbySettings() {
        if (!isDolbyEnabled) {
            // Custom bands keep the equalizer on even when the flag is off.
            if (customBands == null) {
                equalizer?.enabled = false
            }
            bassBoost?.enabled = false
            virtualizer?.enabled = false
            loudnessEnhancer?.enabled = false
            return
        }

        try {
            equalizer?.enabled = true
            bassBoost?.enabled = true
            virtualizer?.enabled = true
            loudnessEnhancer?.enabled = true

            // Unknown names, such as "Spatial Audio" or "Studio Mode", take the Cinema gains.
            val presetGains = EQ_PRESETS[currentPreset] ?: EQ_PRESETS["Cinema"]!!
            val numBands = equalizer?.numberOfBands ?: 0
            val minBands = minOf(presetGains.size, numBands.toInt())
            for (i in 0 until minBands) {
                val gainDb = presetGains[i]
                val level = (gainDb * 100).toInt().toShort()
                equalizer?.setBandLevel(i.toShort(), level)
            }

            // Strengths use the effects' 0..1000 scale, and loudness gain is in millibels. Presets
            // without a case here, such as Rock, Pop, Treble and Neo Bass, use the default branch.
            when (currentPreset) {
                "Bass Boost" -> {
                    bassBoost?.setStrength(1000)
                    virtualizer?.setStrength(300)
                    loudnessEnhancer?.setTargetGain(1000)
                }
                "Cinema" -> {
                    bassBoost?.setStrength(800)
                    virtualizer?.setStrength(1000)
                    loudnessEnhancer?.setTargetGain(1500)
                }
                "Spatial Audio" -> {
                    bassBoost?.setStrength(600)
                    virtualizer?.setStrength(1000)
                    loudnessEnhancer?.setTargetGain(800)
                }
                "EDM" -> {
                    bassBoost?.setStrength(900)
                    virtualizer?.setStrength(700)
                    loudnessEnhancer?.setTargetGain(1200)
                }
                "Vocal Boost", "Vocal" -> {
                    bassBoost?.setStrength(100)
                    virtualizer?.setStrength(500)
                    loudnessEnhancer?.setTargetGain(1200)
                }
                "Flat", "Studio Mode" -> {
                    bassBoost?.setStrength(0)
                    virtualizer?.setStrength(0)
                    loudnessEnhancer?.setTargetGain(0)
                }
                else -> {
                    bassBoost?.setStrength(500)
                    virtualizer?.setStrength(600)
                    loudnessEnhancer?.setTargetGain(1000)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error applying AudioFX settings", e)
        }
    }

    fun release() {
        try {
            equalizer?.release()
            bassBoost?.release()
            virtualizer?.release()
            loudnessEnhancer?.release()
            visualizer?.release()
        } catch (e: Exception) {}
        // References are cleared even if a release call throws, so the next attach starts from
        // null.
        equalizer = null
        bassBoost = null
        virtualizer = null
        loudnessEnhancer = null
        visualizer = null
    }
}
