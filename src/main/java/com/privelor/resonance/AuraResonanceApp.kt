/*
 * Compose screen that keeps the boost percentage and two on/off flags as remembered state, and
 * reports every change through the matching callback. The slider callback runs on each drag step.
 * Each switch passes its callback and its state holder to a toggle object instead of a lambda.
 */
package com.privelor.resonance

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

/**
 * The screen that MainActivity shows. Its states start at the engine's defaults: 200% boost,
 * anti-clipping on, HD clarity on.
 */
@Composable
fun AuraResonanceApp(
    onMasterBoostChanged: (Int) -> Unit,
    onAntiClippingChanged: (Boolean) -> Unit,
    onHdClarityChanged: (Boolean) -> Unit
) {
    // Stored as a whole percent: the slider's float is rounded before the label and the callback
    // see it, so 549.6 becomes 550.
    var boostPercent by remember { mutableStateOf(200) }
    // Kept as a state holder rather than delegated, so the toggle object receives the holder
    // itself.
    val drcEnabled = remember { mutableStateOf(true) }
    val clarityEnabled = remember { mutableStateOf(true) }

    Column {
        Text("Master Boost: $boostPercent%")
        Slider(
            value = boostPercent.toFloat(),
            onValueChange = {
                boostPercent = it.roundToInt()
                onMasterBoostChanged(boostPercent)
            },
            valueRange = 100f..1000f
        )
        Row {
            Text("Anti-Clipping")
            Switch(
                checked = drcEnabled.value,
                onCheckedChange = AntiClippingToggle(onAntiClippingChanged, drcEnabled)
            )
        }
        Row {
            Text("HD Clarity")
            Switch(
                checked = clarityEnabled.value,
                onCheckedChange = HdClarityToggle(onHdClarityChanged, clarityEnabled)
            )
        }
    }
}
