/*
 * Jobs 1, 7, 8 and 9 through MainActivity: the idle main screen, the info dialog, the settings
 * dialog and the settings that a new start of the app loads.
 */
package com.solnomex.warmedly

import android.content.Context
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.solnomex.warmedly.engine.HeatMode
import com.solnomex.warmedly.engine.ThermalController
import com.solnomex.warmedly.ui.TempSparklineView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Each test starts from AppHarness's fresh controller, with the battery at 28 °C, 80% and
 * unplugged.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppHarness() {

    @Test
    fun openShowsTheIdleScreenFromTheBattery() {
        launch()
        // At launch the live reading, the start reading and the rise all come from the same 28 °C
        // broadcast, so the pill shows +0.0.
        assertEquals("28.0°C", text(R.id.tvLiveTemp))
        assertEquals("Chilly • Ready", text(R.id.tvStatusChip))
        assertEquals("Press Start to warm toward 38.5°C", text(R.id.tvProgressCaption))
        assertEquals("+0.0°C • 80%", text(R.id.tvTelemetryPill))
        // The mode cards show the two targets: Moderate at 38.5 and Max at the 43.0 ceiling that
        // the settings dialog also shows.
        assertEquals("38.5°C", text(R.id.tvModeModerateSub))
        assertEquals("43.0°C", text(R.id.tvModeMaxSub))
        assertEquals(View.VISIBLE, visibility(R.id.btnStart))
        assertEquals(View.GONE, visibility(R.id.activeControlsRow))
        assertEquals(View.GONE, visibility(R.id.tvNoticeBanner))

        // The live reading follows the battery on the next tick; 36 °C and up reads as still warm.
        setBattery(36.5f, level = 64)
        // The new broadcast reaches the screen only on the controller's next 1 s tick.
        tick()
        assertEquals("36.5°C", text(R.id.tvLiveTemp))
        assertEquals("Still Warm • Ready", text(R.id.tvStatusChip))
        assertEquals("+0.0°C • 64%", text(R.id.tvTelemetryPill))
    }

    @Test
    fun infoDialogShowsLiveMetricsAndCloses() {
        launch()
        tap(R.id.btnInfo)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val metrics = dialog.findViewById<TextView>(R.id.tvInfoMetrics)
        // The start reading equals the live reading while no session has run.
        assertTrue(metrics.text.startsWith("Live Sensor: 28.0°C   (Start: 28.0°C)\n"))
        assertTrue(metrics.text.contains("Battery: 80%"))
        assertTrue(metrics.text.endsWith("Android Thermal: Cool"))

        // While open, each snapshot refreshes the text and the sparkline.
        setBattery(29.5f)
        tick()
        assertTrue(metrics.text.startsWith("Live Sensor: 29.5°C"))
        val sparkline = dialog.findViewById<TempSparklineView>(R.id.sparklineView)
        // Reads the view's private history through reflection to check that the dialog drew the
        // same list the snapshot holds.
        val drawn = TempSparklineView::class.java.getDeclaredField("history").apply { isAccessible = true }.get(sparkline)
        assertEquals(snap.history, drawn)
        // The newest reading is the last entry of the history.
        assertEquals(29.5f, snap.history.last())

        dialog.findViewById<View>(R.id.btnInfoClose).performClick()
        assertFalse(dialog.isShowing)

        // The telemetry pill opens the same dialog.
        tap(R.id.telemetryPill)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvInfoMetrics) != null)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun settingsDialogSavesEveryValueAndTheScreenConverts() {
        launch()
        tap(R.id.btnSettings)
        val dialog = ShadowDialog.getLatestDialog()
        val label = dialog.findViewById<TextView>(R.id.tvCeilingLabel)
        val timer = dialog.findViewById<TextView>(R.id.btnTimerCycle)
        assertEquals("Max Heat Ceiling: 43.0°C", label.text.toString())
        assertEquals("30 min", timer.text.toString())

        // Seek progress 0 gives 38.0 and 4 gives 40.0; the label updates at once, before the
        // dialog closes.
        dialog.findViewById<SeekBar>(R.id.seekCeiling).progress = 4
        assertEquals("Max Heat Ceiling: 40.0°C", label.text.toString())
        dialog.findViewById<SwitchCompat>(R.id.switchFahrenheit).isChecked = true
        // The same ceiling, converted: 40 × 9/5 + 32 = 104.0 °F.
        assertEquals("Max Heat Ceiling: 104.0°F", label.text.toString())
        dialog.findViewById<SwitchCompat>(R.id.switchLowBattery).isChecked = false
        dialog.findViewById<SwitchCompat>(R.id.switchScreenBoost).isChecked = true
        // Each click moves the timer on from 30 min: 60, No Limit, 15, then back to 30. The next
        // two clicks then leave it on No Limit, which is stored as 0 minutes.
        val cycle = (1..4).map { timer.performClick(); timer.text.toString() }
        assertEquals(listOf("60 min", "No Limit", "15 min", "30 min"), cycle)
        timer.performClick()
        timer.performClick()
        dialog.findViewById<View>(R.id.btnSettingsClose).performClick()
        // Lets the dialog's close and the new snapshot reach the main screen before the checks.
        idle()

        assertFalse(dialog.isShowing)
        assertEquals(40f, snap.safetyCeilingC)
        assertEquals(listOf(true, false, true, 0), listOf(snap.useFahrenheit, snap.lowBatteryGuard, snap.screenBoost, snap.autoOffMinutes))
        // Every reading converts: 28 °C is 82.4 °F and 38.5 °C is 101.3 °F, while the rise of 0
        // stays +0.0 °F.
        assertEquals("82.4°F", text(R.id.tvLiveTemp))
        assertEquals("101.3°F", text(R.id.tvModeModerateSub))
        assertEquals("104.0°F", text(R.id.tvModeMaxSub))
        assertEquals("+0.0°F • 80%", text(R.id.tvTelemetryPill))
        assertEquals("Press Start to warm toward 101.3°F", text(R.id.tvProgressCaption))
    }

    /**
     * With the start at 28 °C, a reading of 30 °C is a 2 °C rise. That shows as 3.6 °F, scaled by
     * 9/5 without the +32 offset, while the live reading 30 °C shows as 86.0 °F. A later 27 °C is
     * below the start and shows +0.0, not a negative rise.
     */
    @Test
    fun fahrenheitConvertsRisesWithoutTheOffsetAndNeverBelowZero() {
        launch()
        ThermalController.updateSettings(app, useFahrenheit = true)
        tap(R.id.btnStart)
        setBattery(30f)
        tick()
        assertEquals("+3.6°F • 80%", text(R.id.tvTelemetryPill))
        assertEquals("86.0°F", text(R.id.tvLiveTemp))
        setBattery(27f)
        tick()
        assertEquals("+0.0°F • 80%", text(R.id.tvTelemetryPill))
    }

    @Test
    fun ceilingBelowModerateCapsItsTargetAndMaxFollowsTheCeiling() {
        launch()
        tap(R.id.btnSettings)
        val dialog = ShadowDialog.getLatestDialog()
        // Progress 0 sets a 38.0 °C ceiling, below Moderate's 38.5, so both targets are capped to
        // the ceiling.
        dialog.findViewById<SeekBar>(R.id.seekCeiling).progress = 0
        dialog.findViewById<View>(R.id.btnSettingsClose).performClick()
        idle()
        assertEquals("38.0°C", text(R.id.tvModeModerateSub))
        assertEquals(38f, snap.targetTempC)
        tap(R.id.btnModeMax)
        assertEquals("38.0°C", text(R.id.tvModeMaxSub))
        assertEquals(38f, snap.targetTempC)
    }

    @Test
    fun aNewStartLoadsTheSavedSettingsAndMode() {
        launch()
        tap(R.id.btnModeMax)
        ThermalController.updateSettings(app, useFahrenheit = true, safetyCeilingC = 41.5f, lowBatteryGuard = false, autoOffMinutes = 60, screenBoost = true)

        // Clears the controller's in-memory state as a new process would, so the next launch must
        // reload everything from the preferences.
        freshController()
        launch()
        assertEquals(HeatMode.MAX, snap.mode)
        assertEquals(41.5f, snap.safetyCeilingC)
        assertEquals(41.5f, snap.targetTempC)
        assertEquals(listOf(true, false, true, 60), listOf(snap.useFahrenheit, snap.lowBatteryGuard, snap.screenBoost, snap.autoOffMinutes))
        // Max's target follows the saved 41.5 °C ceiling: 41.5 × 9/5 + 32 = 106.7 °F.
        assertEquals("106.7°F", text(R.id.tvModeMaxSub))
    }

    @Test
    fun storedValuesOutOfRangeFallBack() {
        // commit writes synchronously, so the values are stored before launch reads them. A
        // ceiling of 50 falls back to 44, and the unknown mode name falls back to Moderate.
        prefs().edit().putFloat("safety_ceiling_c", 50f).putString("heat_mode", "TURBO").commit()
        launch()
        assertEquals(44f, snap.safetyCeilingC)
        assertEquals(HeatMode.MODERATE, snap.mode)

        // A ceiling of 30 falls back to 38, the same value as seek progress 0.
        prefs().edit().putFloat("safety_ceiling_c", 30f).commit()
        freshController()
        launch()
        assertEquals(38f, snap.safetyCeilingC)
    }

    /**
     * The preference file that the saved-settings checks above read and write.
     */
    private fun prefs() = app.getSharedPreferences("warmedly_prefs", Context.MODE_PRIVATE)
}
