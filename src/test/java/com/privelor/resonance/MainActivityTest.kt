/*
 * Robolectric tests that launch MainActivity through a Compose rule and drive the screen with
 * semantics actions and clicks. They then read the engine's private audio effects by reflection to
 * check what each control did. Each test gets a freshly created activity, so every test starts
 * from the engine defaults. Expected gains and band levels are compared exactly, with zero
 * tolerance.
 */
package com.privelor.resonance

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import com.privelor.resonance.audio.AuraAudioEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads a field declared on the receiver's own class, not on a superclass. Because the cast is
     * unchecked, a wrong type fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private val engine get() = rule.activity.field<AuraAudioEngine>("audioEngine")
    private val loudnessGain get() = engine.field<LoudnessEnhancer>("loudnessEnhancer").targetGain
    private val equalizer get() = engine.field<Equalizer>("equalizer")
    private val dynamics get() = engine.field<AudioEffect>("dynamicsProcessing")
    /**
     * The slider is the only node that exposes SetProgress. Switches are indexed in screen order:
     * 0 is Anti-Clipping and 1 is HD Clarity.
     */
    private val slider get() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    @Test
    fun startShowsScreenAndAppliesEngineDefaults() {
        rule.onNodeWithText("Master Boost: 200%").assertExists()
        slider.assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(200f, 100f..1000f)))
        rule.onNodeWithText("Anti-Clipping").assertExists()
        rule.onNodeWithText("HD Clarity").assertExists()
        switch(0).assertIsOn()
        switch(1).assertIsOn()
        // The expected gains here and below lie on a line from 100% at 0 mB to 1000% at 2000 mB:
        // 200% gives 100 × 2000 / 900 = 222.2, checked as 222.
        assertEquals(222f, loudnessGain, 0f)
        assertTrue(dynamics.enabled)
        assertTrue(equalizer.enabled)
    }

    @Test
    fun masterBoostSliderSetsTargetGain() {
        for ((percent, millibels) in listOf(550 to 1000f, 1000 to 2000f)) {
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(percent.toFloat()) }
            rule.onNodeWithText("Master Boost: $percent%").assertExists()
            assertEquals(millibels, loudnessGain, 0f)
        }
    }

    @Test
    fun masterBoostSaturatesOutOfRangeInput() {
        // Inputs outside 100..1000 are clamped: 50 gives the 0 mB floor and 5000 gives the 2000 mB
        // ceiling.
        engine.setMasterBoost(50)
        assertEquals(0f, loudnessGain, 0f)
        engine.setMasterBoost(5000)
        assertEquals(2000f, loudnessGain, 0f)
    }

    @Test
    fun antiClippingSwitchTurnsLimiterOffAndOn() {
        switch(0).performClick().assertIsOff()
        assertFalse(dynamics.enabled)
        switch(0).performClick().assertIsOn()
        assertTrue(dynamics.enabled)
    }

    @Test
    fun hdClaritySwitchFlattensThenBoostsBands() {
        // Robolectric's bands read 0 until set: a device's range and centres, in milliHertz.
        val eq = equalizer
        eq.setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
        val centres = intArrayOf(500_000, 1_000_000, 2_000_000, 3_000_000, 14_000_000)
        for (band in centres.indices) {
            eq.setParameter(intArrayOf(Equalizer.PARAM_CENTER_FREQ, band), intArrayOf(centres[band]))
            // Each band starts at 700 so that turning clarity off visibly resets it to 0.
            eq.setBandLevel(band.toShort(), 700)
        }
        val levels = { ShortArray(centres.size) { eq.getBandLevel(it.toShort()) } }

        switch(1).performClick().assertIsOff()
        assertFalse(eq.enabled)
        assertArrayEquals(shortArrayOf(0, 0, 0, 0, 0), levels())

        switch(1).performClick().assertIsOn()
        assertTrue(eq.enabled)
        // With a ±1500 level range, the raised bands reach 450 and 900, which are 30% and 60% of
        // the maximum. The 500 Hz band stays flat.
        assertArrayEquals(shortArrayOf(0, 450, 450, 900, 900), levels())
    }

    @Test
    fun destroyReleasesEveryEffectAndDropsEngine() {
        val activity = rule.activity
        // The effects are captured before destruction, because the engine field is null afterwards
        // and the getters could no longer reach them.
        val effects = listOf(engine.field<AudioEffect>("loudnessEnhancer"), equalizer, dynamics)
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // A released AudioEffect throws IllegalStateException on access, which is how each release
        // is detected.
        for (effect in effects) assertThrows(IllegalStateException::class.java) { effect.enabled }
        assertNull(activity.field<AuraAudioEngine?>("audioEngine"))
    }

    @Test
    fun launcherUsesResourcesThatRNames() {
        val activity = rule.activity
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        val app = activity.applicationInfo
        assertEquals(R.string.app_name, app.labelRes)
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals(R.mipmap.ic_launcher_round, app.roundIconRes)
        assertEquals("Aura Resonance", activity.getString(R.string.app_name))
        for (id in intArrayOf(R.drawable.ic_launcher_background, R.drawable.ic_launcher_foreground)) {
            assertTrue(activity.getDrawable(id)!!.intrinsicWidth > 0)
        }
    }
}
