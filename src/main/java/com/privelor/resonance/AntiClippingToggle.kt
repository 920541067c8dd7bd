/*
 * Callable anti-clipping switch: it stores the new value in the shared state first, then forwards
 * it to the callback.
 */
package com.privelor.resonance

import androidx.compose.runtime.MutableState

internal class AntiClippingToggle(
    private val onAntiClippingChanged: (Boolean) -> Unit,
    private val drcEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        drcEnabled.value = enabled
        onAntiClippingChanged(enabled)
    }
}
