/*
 * Hosts the Compose UI and owns one audio engine for the activity's lifetime. The engine is built
 * in onCreate, the UI callbacks forward boost, anti-clipping and clarity changes to it, and
 * onDestroy releases it.
 */
package com.privelor.resonance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.privelor.resonance.audio.AuraAudioEngine

class MainActivity : ComponentActivity() {

    private var audioEngine: AuraAudioEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inicializa o motor de áudio com a sessão de áudio global (0)
        audioEngine = AuraAudioEngine(0)

        setContent {
            AuraResonanceApp(
                onMasterBoostChanged = { percentage ->
                    audioEngine?.setMasterBoost(percentage)
                },
                onAntiClippingChanged = { enabled ->
                    audioEngine?.setAntiClipping(enabled)
                },
                onHdClarityChanged = { enabled ->
                    audioEngine?.setHdClarity(enabled)
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        audioEngine?.release()
        // Clearing the reference after release means any callback that arrives later hits the
        // null-safe calls and does nothing.
        audioEngine = null
    }
}
