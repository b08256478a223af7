/*
 * Jobs 2 to 6 and 10 through MainActivity: start, pause and resume, stop, the heat modes, the 1 Hz
 * governor's rules and the ongoing notification.
 */
package com.solnomex.warmedly

import android.Manifest
import android.content.Context
import android.opengl.GLSurfaceView
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.solnomex.warmedly.engine.GpuHeaterView
import com.solnomex.warmedly.engine.HeatMode
import com.solnomex.warmedly.engine.ThermalController
import com.solnomex.warmedly.engine.WarmingForegroundService
import com.solnomex.warmedly.engine.WarmingState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts from AppHarness's fresh controller, with the battery at 28 °C, 80% and
 * unplugged. That puts the start 10.5 °C below the Moderate target and 15 °C below Max.
 */
@RunWith(RobolectricTestRunner::class)
class WarmingSessionTest : AppHarness() {

    /**
     * The host's processor count with a floor of two; the thread counts and shares below are
     * checked against this value.
     */
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)

    /**
     * True while the window carries FLAG_KEEP_SCREEN_ON.
     */
    private fun keepsScreenOn() =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * Counts live threads by name prefix across the whole JVM, so a worker left over from another
     * test would be counted too; AppHarness stops every session after each test.
     */
    private fun heaterThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Warmedly-CPU-") && it.isAlive }

    /**
     * nextStartedService takes the oldest recorded start off the shadow's queue, so each call
     * consumes one start, and it gives null when none is left.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    /** The notification that the service posts for the current session. */
    private fun notificationTitle(): String {
        // Builds a separate service instance and runs one start command. The title is built from
        // the controller's snapshot at this moment, so it shows the current state.
        val service = Robolectric.buildService(WarmingForegroundService::class.java).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification.extras.getString("android.title")!!
    }

    @Test
    fun startWarmsTowardTheModerateTarget() {
        launch()
        tap(R.id.btnStart)

        // Pressing Start asks for the notification permission.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(WarmingState.WARMING, snap.state)
        assertTrue(text(R.id.tvStatusChip).startsWith("Heating Up"))
        assertEquals("Heating to 38.5°C • +0.0°C (0:00)", text(R.id.tvProgressCaption))
        assertEquals(View.GONE, visibility(R.id.btnStart))
        assertEquals(View.VISIBLE, visibility(R.id.activeControlsRow))
        assertEquals("Pause", text(R.id.btnPauseResume))
        // 10.5 °C below target: Moderate runs 65% of the cores (at least two) at its full share.
        assertEquals(maxOf(2, (cores * 0.65f).toInt()), snap.activeCpuThreads)
        assertEquals(0.72f, snap.cpuDutyCycle)
        assertEquals(0.52f, snap.gpuIntensity)
        // A live worker thread exists for every core, even though only activeCpuThreads of them
        // count as active.
        assertEquals(cores, heaterThreads())
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, activity.findViewById<GpuHeaterView>(R.id.gpuHeaterView).renderMode)
        assertTrue(keepsScreenOn())
        // Without screen boost the brightness is left to the system.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(WarmingForegroundService::class.java.name, startedService())
        assertEquals("Warming up", notificationTitle())

        // Elapsed time shows as m:ss, so 65 ticks read 1:05, and the rise stays +0.0 because the
        // battery reading has not changed.
        tick(65)
        assertEquals("Heating to 38.5°C • +0.0°C (1:05)", text(R.id.tvProgressCaption))
    }

    @Test
    fun screenBoostBrightensWhileHeating() {
        launch()
        ThermalController.updateSettings(app, screenBoost = true)
        tap(R.id.btnStart)
        // Screen boost raises the window brightness to 0.96 while heating, and stopping hands it
        // back to the system.
        assertEquals(0.96f, activity.window.attributes.screenBrightness)
        tap(R.id.btnStop)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
    }

    @Test
    fun pauseDropsOutputAndResumeWarmsAgain() {
        launch()
        tap(R.id.btnStart)
        // Empties the queue so the next startedService sees only the start sent by the pause.
        shadowOf(app).clearStartedServices()

        tap(R.id.btnPauseResume)
        assertEquals(WarmingState.PAUSED, snap.state)
        assertEquals("Paused • Cooling Gently", text(R.id.tvStatusChip))
        assertEquals("Resume", text(R.id.btnPauseResume))
        assertEquals(listOf(0, 0f, 0f), listOf(snap.activeCpuThreads, snap.cpuDutyCycle, snap.gpuIntensity))
        // Pausing also drops the keep-screen-on flag.
        assertTrue(!keepsScreenOn())
        assertEquals(WarmingForegroundService::class.java.name, startedService())
        assertEquals("Warming paused", notificationTitle())
        // Paused time does not count and later ticks keep the output at zero.
        val elapsed = snap.elapsedSeconds
        tick(5)
        assertEquals(listOf(elapsed, 0f), listOf(snap.elapsedSeconds, snap.cpuDutyCycle))

        tap(R.id.btnPauseResume)
        assertEquals(WarmingState.WARMING, snap.state)
        assertEquals("Pause", text(R.id.btnPauseResume))
        // Resume returns to Moderate's full share because the reading is still 10.5 °C below
        // target.
        assertEquals(0.72f, snap.cpuDutyCycle)
        assertEquals(WarmingForegroundService::class.java.name, startedService())
    }

    @Test
    fun stopEndsTheSessionFromAnyState() {
        launch()
        // Two passes: one stops from WARMING, the other from PAUSED. Each pass consumes one
        // recorded stop of the service.
        for (setUp in listOf(listOf(R.id.btnStart), listOf(R.id.btnStart, R.id.btnPauseResume))) {
            setUp.forEach { tap(it) }
            tap(R.id.btnStop)
            assertEquals(WarmingState.IDLE, snap.state)
            assertEquals("Chilly • Ready", text(R.id.tvStatusChip))
            assertEquals(View.VISIBLE, visibility(R.id.btnStart))
            assertEquals(View.GONE, visibility(R.id.activeControlsRow))
            assertEquals(0f, snap.cpuDutyCycle)
            assertTrue(!keepsScreenOn())
            assertEquals(WarmingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
        // Gives the stopped worker threads time to end before they are counted.
        Thread.sleep(300)
        assertEquals(0, heaterThreads())
    }

    @Test
    fun heatModeSetsTargetRestylesPanelsPersistsAndUpdatesTheSession() {
        launch()
        tap(R.id.btnModeMax)
        assertEquals(HeatMode.MAX, snap.mode)
        assertEquals(43f, snap.targetTempC)
        // The mode is saved at once, under heat_mode, as the enum's name.
        assertEquals("MAX", app.getSharedPreferences("warmedly_prefs", Context.MODE_PRIVATE).getString("heat_mode", null))
        assertEquals(R.drawable.ic_flame_gold, flame(R.id.ivMaxFlame3))
        assertEquals(R.drawable.ic_flame_dim, flame(R.id.ivModFlame1))
        assertEquals(R.drawable.bg_mode_active, shadowOf(activity.findViewById<View>(R.id.btnModeMax).background).createdFromResId)
        // Changing mode while idle starts no service.
        assertNull(startedService())

        tap(R.id.btnStart)
        // Max runs every core at full duty this far below target.
        assertEquals(listOf(cores, 1f, 1f), listOf(snap.activeCpuThreads, snap.cpuDutyCycle, snap.gpuIntensity))
        // Empties the queue so the next startedService sees only the start sent by the mode
        // change.
        shadowOf(app).clearStartedServices()
        tap(R.id.btnModeModerate)
        assertEquals(38.5f, snap.targetTempC)
        // Back to Moderate's full share, since the reading is still 10.5 °C below 38.5.
        assertEquals(0.72f, snap.cpuDutyCycle)
        assertEquals(R.drawable.ic_flame_gold, flame(R.id.ivModFlame2))
        assertEquals(R.drawable.ic_flame_dim, flame(R.id.ivMaxFlame1))
        assertEquals(WarmingForegroundService::class.java.name, startedService())
    }

    private fun flame(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun governorHoldsAtTargetAndRampsBelowIt() {
        launch()
        tap(R.id.btnStart)
        setBattery(38.5f)
        tick()
        assertEquals(WarmingState.HOLDING, snap.state)
        assertTrue(text(R.id.tvStatusChip).startsWith("Cozy Target Held"))
        assertTrue(text(R.id.tvProgressCaption).startsWith("Holding steady warmth at 38.5°C"))
        // At the Moderate target the hold share is 0.16 CPU and 0.12 GPU, and the screen stays on
        // while holding.
        assertEquals(listOf(0.16f, 0.12f), listOf(snap.cpuDutyCycle, snap.gpuIntensity))
        assertTrue(keepsScreenOn())

        // 0.6 °C below the Moderate target: 40% of the way from the hold to the full share.
        setBattery(37.9f)
        tick()
        assertEquals(WarmingState.WARMING, snap.state)
        assertEquals(0.456f, snap.cpuDutyCycle, 0.001f)
        assertEquals(0.316f, snap.gpuIntensity, 0.001f)

        tap(R.id.btnModeMax)
        setBattery(42.4f)
        tick()
        assertEquals(0.725f, snap.cpuDutyCycle, 0.001f)
        assertEquals(0.7f, snap.gpuIntensity, 0.001f)
        setBattery(43f)
        tick()
        assertEquals(WarmingState.HOLDING, snap.state)
        // Max's hold share is 0.25 CPU and 0.2 GPU.
        assertEquals(listOf(0.25f, 0.2f), listOf(snap.cpuDutyCycle, snap.gpuIntensity))
    }

    @Test
    fun safetyHoldAtTheCeilingOrSevereOsStatusAndBackBelowIt() {
        launch()
        tap(R.id.btnModeMax)
        tap(R.id.btnStart)
        setBattery(43.3f)
        tick()
        // The ceiling is 43 °C. A reading 0.3 °C over it still holds, and 0.4 °C over enters the
        // safety hold with all output at zero.
        assertEquals(WarmingState.HOLDING, snap.state)
        setBattery(43.4f)
        tick()
        assertEquals(WarmingState.SAFETY_HOLD, snap.state)
        assertEquals("Safety Hold • Cooling", text(R.id.tvStatusChip))
        assertEquals("Thermal guard active • Resting briefly", text(R.id.tvProgressCaption))
        assertEquals(listOf(0, 0f, 0f), listOf(snap.activeCpuThreads, snap.cpuDutyCycle, snap.gpuIntensity))
        setBattery(41.9f)
        tick()
        // Leaving the hold needs a lower reading than entering it: 1.1 °C under the ceiling still
        // rests, and 1.2 °C under resumes warming at Max's full share.
        assertEquals(WarmingState.SAFETY_HOLD, snap.state)
        setBattery(41.8f)
        tick()
        assertEquals(WarmingState.WARMING, snap.state)
        assertEquals(1f, snap.cpuDutyCycle)

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // A severe OS thermal status forces the safety hold whatever the battery reads. Even 30 °C
        // does not release it; the hold ends only once the status drops, and a moderate status
        // then reads Toasty.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        tick()
        assertEquals(WarmingState.SAFETY_HOLD, snap.state)
        setBattery(30f)
        tick()
        assertEquals(WarmingState.SAFETY_HOLD, snap.state)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        tick()
        assertEquals(WarmingState.WARMING, snap.state)
        assertTrue(snap.osThermalLabel == "Toasty")
    }

    @Test
    fun lowBatteryAutoStopsOnlyUnpluggedWithTheGuardOn() {
        launch()
        tap(R.id.btnStart)
        // Plugged in at 15%, the session keeps warming.
        setBattery(30f, level = 15, plugged = 1)
        tick()
        assertEquals(WarmingState.WARMING, snap.state)

        ThermalController.updateSettings(app, lowBatteryGuard = false)
        setBattery(30f, level = 15)
        tick()
        // With the guard off, an unplugged 15% battery does not stop the session either.
        assertEquals(WarmingState.WARMING, snap.state)

        ThermalController.updateSettings(app, lowBatteryGuard = true)
        tick()
        // The stop is reached on the tick; idle then lets the banner and the stopped service show
        // up.
        idle()
        assertEquals(WarmingState.IDLE, snap.state)
        assertEquals(View.VISIBLE, visibility(R.id.tvNoticeBanner))
        assertEquals("Auto-stopped at 15% battery to protect your charge", text(R.id.tvNoticeBanner))
        assertEquals(WarmingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // A new start clears the banner.
        setBattery(30f, level = 50)
        // The battery is raised to 50% so the guard does not stop the new session again.
        tap(R.id.btnStart)
        assertEquals(View.GONE, visibility(R.id.tvNoticeBanner))
    }

    @Test
    fun autoOffTimerEndsTheSessionAfterItsActiveMinutes() {
        launch()
        ThermalController.updateSettings(app, autoOffMinutes = 15)
        tap(R.id.btnStart)
        tap(R.id.btnPauseResume)
        // Sixty seconds pass while paused.
        tick(60)
        tap(R.id.btnPauseResume)
        // Paused time does not count: the session ends on the pass that counts its 900th second.
        tick(15 * 60 - snap.elapsedSeconds.toInt() - 1)
        assertEquals(WarmingState.WARMING, snap.state)
        tick()
        idle()
        assertEquals(WarmingState.IDLE, snap.state)
        assertEquals("Warming timer (15 min) completed", text(R.id.tvNoticeBanner))
        assertEquals(WarmingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun sessionTracksPeakHistoryPowerProgressAndHeatLevel() {
        launch()
        val battery = shadowOf(app.getSystemService(android.os.BatteryManager::class.java))
        // The current is given in microamps with a negative sign: -450000 is read as 0.45 A.
        battery.setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450_000)
        tap(R.id.btnStart)
        setBattery(35f)
        tick()
        // 35 °C gives heat level 3 and 33 °C gives level 2, and the pill's rise is 35 − 28 = 7.0.
        assertEquals(3, snap.heatLevel)
        assertEquals(35f, snap.peakTempC)
        assertEquals("+7.0°C • 80%", text(R.id.tvTelemetryPill))
        // From a 27 °C floor toward 38.5 °C: 8 of 11.5 degrees.
        assertEquals(8f / 11.5f, snap.heatProgress, 0.001f)
        setBattery(33f)
        battery.setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 600)
        tick()
        // The peak keeps the highest reading, so it does not fall when the battery cools.
        assertEquals(35f, snap.peakTempC)
        assertEquals(2, snap.heatLevel)
        // 3.9 V at 0.45 A, then at 0.6 A (reported in milliamps), blended 0.65 / 0.35.
        assertEquals(1.755f * 0.65f + 2.34f * 0.35f, snap.powerWatts, 0.01f)
        // The blend 1.755 × 0.65 + 2.34 × 0.35 ≈ 1.96 W is shown rounded to one decimal.
        assertEquals("Heating Up • 2.0 W", text(R.id.tvStatusChip))

        tick(120)
        // After 122 ticks in all, the history is capped at its last 90 samples, while elapsed
        // counts every second. The caption's rise is 33 − 28 = 5.0 at 2:02.
        assertEquals(90, snap.history.size)
        assertEquals(122L, snap.elapsedSeconds)
        assertEquals("Heating to 38.5°C • +5.0°C (2:02)", text(R.id.tvProgressCaption))
    }
}
