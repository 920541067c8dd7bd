/*
 * Holds three Android audio effects on one audio session and maps the app's settings onto them: a
 * LoudnessEnhancer for the boost percentage, an Equalizer for clarity shaping, and, on API 28 and
 * later, a DynamicsProcessing limiter for anti-clipping. Construction builds each effect on its
 * own, then pushes the default settings through the same setters the UI uses. An effect that fails
 * to build stays null, and every later call on it is skipped. release frees the native effects and
 * nulls each one that it releases without error.
 */
package com.privelor.resonance.audio

import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.util.Log

/**
 * Motor de processamento de áudio.
 * Fornece amplificação de volume de 100% até 1000% e proteção Anti-Clipping.
 */
class AuraAudioEngine(private val audioSessionId: Int) {

    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var equalizer: Equalizer? = null
    private var dynamicsProcessing: DynamicsProcessing? = null

    /**
     * Kept within 100 to 1000 by setMasterBoost; the default of 200 gives about 222 millibels in
     * applyBoost.
     */
    private var currentBoostPercent = 200 // Padrão: 200%
    /**
     * These flags are recorded even when the matching effect is missing, so they reflect the last
     * requested state.
     */
    private var isAntiClipping = true
    private var isHdClarity = true

    /**
     * The effects are built first so that applyAudioSettings has objects to configure with the
     * defaults above.
     */
    init {
        initLoudnessEnhancer()
        initEqualizer()
        initDynamicsProcessing()
        applyAudioSettings()
    }

    private fun initLoudnessEnhancer() {
        try {
            // On failure this field stays null, and applyBoost and release then skip it.
            loudnessEnhancer = LoudnessEnhancer(audioSessionId).apply {
                enabled = true
            }
            Log.d(TAG, "LoudnessEnhancer inicializado com sucesso para sessão $audioSessionId")
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao inicializar LoudnessEnhancer: ${e.message}")
        }
    }

    private fun initEqualizer() {
        try {
            equalizer = Equalizer(0, audioSessionId).apply {
                enabled = true
            }
            Log.d(TAG, "Equalizer inicializado com sucesso.")
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao inicializar Equalizer: ${e.message}")
        }
    }

    private fun initDynamicsProcessing() {
        // Below API 28 there is no DynamicsProcessing, so setAntiClipping only updates its flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The positional arguments turn off the pre-EQ, multiband compressor and post-EQ
                // stages, each with zero bands, and turn on only the limiter stage.
                val config = DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                    2, // Estéreo
                    false, 0, false, 0, false, 0, true
                ).build()

                dynamicsProcessing = DynamicsProcessing(0, audioSessionId, config).apply {
                    enabled = isAntiClipping
                }
                Log.d(TAG, "DynamicsProcessing DSP inicializado com sucesso.")
            } catch (e: Exception) {
                Log.w(TAG, "DynamicsProcessing não suportado ou erro de inicialização: ${e.message}")
            }
        }
    }

    /**
     * Ajusta o boost de volume principal em porcentagem.
     * @param percentage de 100 a 1000.
     */
    fun setMasterBoost(percentage: Int) {
        // Out-of-range values are clamped rather than rejected; for example, 50 becomes 100 and
        // 1500 becomes 1000.
        currentBoostPercent = percentage.coerceIn(100, 1000)
        applyBoost()
    }

    private fun applyBoost() {
        // 100% = 0dB (Gain 0)
        // 1000% = +20dB
        val clampedPercent = currentBoostPercent.coerceIn(100, 1000)
        // The map is linear: 550 percent gives (550-100)/900 = 0.5, which is 1000 millibels, or
        // +10 dB.
        val gainFraction = (clampedPercent - 100).toFloat() / 900f // de 0.0 a 1.0
        
        // Mapeia de 0 a +2000 milibels (20 dB)
        val targetMillibels = (gainFraction * 2000).toInt()

        try {
            loudnessEnhancer?.apply {
                // Reativa o efeito caso esteja desativado
                if (!enabled) {
                    enabled = true
                }
                setTargetGain(targetMillibels)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao aplicar ganho no LoudnessEnhancer: ${e.message}")
        }
    }

    /**
     * Habilita ou desabilita a camada de proteção Anti-Clipping (Limitador de Dinâmica)
     */
    fun setAntiClipping(enabled: Boolean) {
        isAntiClipping = enabled
        try {
            // This is null below API 28 or when construction failed, and in that case only the
            // flag changes.
            dynamicsProcessing?.setEnabled(enabled)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao alterar estado do Anti-Clipping: ${e.message}")
        }
    }

    /**
     * Ativa ou desativa o boost de clareza/nitidez.
     */
    fun setHdClarity(enabled: Boolean) {
        isHdClarity = enabled
        try {
            equalizer?.apply {
                // The effect is switched before the band levels are written, so disabling it still
                // takes hold even if a band write throws.
                this.enabled = enabled
                if (enabled) {
                    // Aplica boost de nitidez nas frequências médias e altas
                    val maxLevel = bandLevelRange[1]
                    for (i in 0 until numberOfBands) {
                        val frequency = getCenterFreq(i.toShort())
                        if (frequency >= 3000000) { // Acima de 3kHz (em milliHz)
                            val boost = (maxLevel * 0.6f).toInt().toShort()
                            setBandLevel(i.toShort(), boost)
                        } else if (frequency >= 1000000) { // 1kHz - 3kHz
                            val boost = (maxLevel * 0.3f).toInt().toShort()
                            setBandLevel(i.toShort(), boost)
                        }
                    }
                } else {
                    // Turning clarity off flattens every band to 0 millibels.
                    for (i in 0 until numberOfBands) {
                        setBandLevel(i.toShort(), 0)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao aplicar HD Clarity no Equalizer: ${e.message}")
        }
    }

    /**
     * Defaults go through the public setters, so startup and later UI changes share one code path:
     * boost first, then anti-clipping, then clarity.
     */
    private fun applyAudioSettings() {
        applyBoost()
        setAntiClipping(isAntiClipping)
        setHdClarity(isHdClarity)
    }

    /**
     * Libera recursos DSP nativos para evitar vazamento de memória e baterias.
     */
    fun release() {
        // Each effect has its own try block, so a failure freeing one still lets the others be
        // released. A field is nulled only if its release returned normally.
        try {
            loudnessEnhancer?.apply {
                enabled = false
                release()
            }
            loudnessEnhancer = null
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao liberar LoudnessEnhancer: ${e.message}")
        }

        try {
            equalizer?.apply {
                enabled = false
                release()
            }
            equalizer = null
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao liberar Equalizer: ${e.message}")
        }

        try {
            dynamicsProcessing?.apply {
                enabled = false
                release()
            }
            dynamicsProcessing = null
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao liberar DynamicsProcessing: ${e.message}")
        }
        Log.d(TAG, "Motor de áudio AuraAudioEngine liberado com sucesso.")
    }

    companion object {
        private const val TAG = "AuraAudioEngine"
    }
}
