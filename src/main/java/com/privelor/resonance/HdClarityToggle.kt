/*
 * Callable HD clarity switch: it stores the new value in the shared state first, then forwards it
 * to the callback.
 */
package com.privelor.resonance

import androidx.compose.runtime.MutableState

internal class HdClarityToggle(
    private val onHdClarityChanged: (Boolean) -> Unit,
    private val clarityEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        clarityEnabled.value = enabled
        onHdClarityChanged(enabled)
    }
}
