/*
 * Runs one app-wide warming session that heats the device by loading CPU cores through
 * CpuHeaterEngine and reporting a GPU intensity, steering toward a target battery temperature.
 * Each public command (start, pause, resume, stop, mode, settings) first calls init, then changes
 * the snapshot's state and runs one governing pass, and a main-thread runnable repeats that pass
 * every second. Each pass reads the sticky battery broadcast, updates baseline, peak, a 90-sample
 * history and smoothed power, applies shutoffs and the ceiling hold, picks threads and duty, and
 * publishes a fresh ThermalSnapshot copy. Session numbers live in module fields, and settings
 * persist in one SharedPreferences file.
 */
package com.solnomex.warmedly.engine

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central thermal-management brain of Warmedly.
 *
 * It exposes a [StateFlow] of [ThermalSnapshot] that the UI observes, drives the
 * [CpuHeaterEngine], manages the warming lifecycle, and enforces the user's safety
 * ceiling.
 *
 * Notes:
 *  - Temperature is read from the battery.
 *  - The controller maps the gap to the target temperature to a CPU thread count,
 *    CPU duty cycle and GPU intensity.
 *  - Hard protections: OS thermal status, auto-stop timer, low-battery guard and a
 *    user-settable safety ceiling that forces an immediate cool-down.
 */
object ThermalController {

    /**
     * Keys in the prefs file that init reads and setMode/updateSettings rewrite; renaming one
     * sends its stored value back to the default.
     */
    private const val PREFS_NAME = "warmedly_prefs"
    private const val KEY_MODE = "heat_mode"
    private const val KEY_CEILING = "safety_ceiling_c"
    private const val KEY_FAHRENHEIT = "use_fahrenheit"
    private const val KEY_LOW_BATT = "low_battery_guard"
    private const val KEY_AUTO_OFF = "auto_off_minutes"
    private const val KEY_SCREEN_BOOST = "screen_boost"
    /**
     * Battery percentage at or below which, with the guard on and no charger plugged in,
     * sampleAndGovern ends the session.
     */
    private const val LOW_BATTERY_LIMIT = 15

    /**
     * Bounds applied with coerceIn to every ceiling, whether loaded from prefs or passed to
     * updateSettings, so a stored 50 becomes 44.
     */
    const val MIN_CEILING_C = 38f
    const val MAX_CEILING_C = 44f

    /**
     * Set once by init; while null, sampleAndGovern returns without doing anything.
     */
    private var appContext: Context? = null

    private var initialized = false
    /**
     * One heater shared by every command; each pass calls configure on it, and pause and stop call
     * stopAll.
     */
    private val cpuHeater = CpuHeaterEngine()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var baselineTempC = 28f
    private var peakTempC = 28f
    /**
     * Counts one per tick spent in WARMING or HOLDING, so paused and SAFETY_HOLD time does not
     * count toward auto-off.
     */
    private var activeElapsedSeconds = 0L
    /**
     * Trimmed to 90 entries in sampleAndGovern; the 96 is only the initial capacity.
     */
    private val historyList = ArrayDeque<Float>(96)
    /**
     * A value at or below 0.01 makes the next sample replace it outright instead of blending.
     */
    private var smoothedWatts = 0f

    /**
     * Starts at a 0 °C placeholder that init overwrites before any tick publishes a real reading.
     */
    private val _state = MutableStateFlow(
        ThermalSnapshot(
            tempC = 0f,
            totalCpuCores = cpuHeater.totalCores
        )
    )
    /** Latest thermal snapshot, observed by the UI. */
    val state: StateFlow<ThermalSnapshot> = _state.asStateFlow()

    /**
     * Reposts itself after each run, so one pass happens roughly every second on the main looper;
     * nothing in this object removes it after init, so sampling continues while idle.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            sampleAndGovern(tick = true)
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /** Bind to the process context, load persisted settings and start sampling. */
    @Synchronized
    fun init(context: Context) {
        // Later calls return at once, which lets every command call init first without resetting
        // the session or queuing a second tick loop.
        if (initialized) return
        val ctx = context.applicationContext
        appContext = ctx
        initialized = true

        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An unknown stored mode name makes valueOf throw; runCatching turns that into MODERATE.
        val mode = runCatching { HeatMode.valueOf(prefs.getString(KEY_MODE, HeatMode.MODERATE.name) ?: HeatMode.MODERATE.name) }
            .getOrDefault(HeatMode.MODERATE)
        // Defaults to 43 °C and clamps an out-of-range stored value into 38–44.
        val ceiling = prefs.getFloat(KEY_CEILING, 43f).coerceIn(MIN_CEILING_C, MAX_CEILING_C)

        _state.value = _state.value.copy(
            mode = mode,
            safetyCeilingC = ceiling,
            targetTempC = computeTargetTemp(mode, ceiling),
            useFahrenheit = prefs.getBoolean(KEY_FAHRENHEIT, false),
            lowBatteryGuard = prefs.getBoolean(KEY_LOW_BATT, true),
            autoOffMinutes = prefs.getInt(KEY_AUTO_OFF, 30),
            screenBoost = prefs.getBoolean(KEY_SCREEN_BOOST, false),
            totalCpuCores = cpuHeater.totalCores
        )
        // Seed baseline and peak with a real temperature reading so the deltas are
        // sensible the instant the first sample lands.
        val seedTemp = readBatteryTempC(ctx)
        baselineTempC = seedTemp
        peakTempC = seedTemp
        historyList.clear()
        historyList.addLast(seedTemp)

        // One immediate pass fills the battery fields so observers see real values before the
        // first delayed tick.
        sampleAndGovern()
        // Clearing any pending tick first keeps only one self-reposting loop queued.
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.postDelayed(tickRunnable, 1000L)
    }

    // ---------------------------------------------------------------------
    // Lifecycle commands
    // ---------------------------------------------------------------------

    fun startWarming(context: Context) {
        init(context)
        val app = context.applicationContext
        val current = _state.value
        val nowTemp = readBatteryTempC(app)
        // Only a start from IDLE resets; calling start while PAUSED or already WARMING keeps the
        // existing baseline, peak, elapsed time and history.
        if (current.state == WarmingState.IDLE) {
            // Fresh session: reset baseline, peak, timer and history to right now.
            baselineTempC = nowTemp
            peakTempC = nowTemp
            activeElapsedSeconds = 0L
            historyList.clear()
            historyList.addLast(nowTemp)
        }
        // WARMING must be published before sampleAndGovern so that pass treats the session as
        // active and picks threads and duty.
        _state.value = current.copy(
            state = WarmingState.WARMING,
            startTempC = baselineTempC,
            peakTempC = peakTempC,
            stopReason = null
        )
        sampleAndGovern()
        WarmingForegroundService.startOrUpdate(app)
    }

    fun pauseWarming(context: Context) {
        init(context)
        val current = _state.value
        // Pausing while idle is ignored. While PAUSED, later passes still raise the peak but leave
        // the timer and output at zero.
        if (current.state == WarmingState.IDLE) return
        cpuHeater.stopAll()
        _state.value = current.copy(
            state = WarmingState.PAUSED,
            activeCpuThreads = 0,
            cpuDutyCycle = 0f,
            gpuIntensity = 0f
        )
        WarmingForegroundService.startOrUpdate(context.applicationContext)
    }

    fun resumeWarming(context: Context) {
        init(context)
        val current = _state.value
        // Only PAUSED resumes in place; IDLE turns into a fresh start, and any other state is left
        // unchanged.
        if (current.state == WarmingState.PAUSED) {
            _state.value = current.copy(state = WarmingState.WARMING, stopReason = null)
            sampleAndGovern()
            WarmingForegroundService.startOrUpdate(context.applicationContext)
        } else if (current.state == WarmingState.IDLE) {
            startWarming(context)
        }
    }

    fun stopWarming(context: Context, reason: String? = null) {
        init(context)
        // Works from any state, including IDLE; the reason stays in stopReason, carried forward by
        // each pass, until a start or resume clears it.
        cpuHeater.stopAll()
        val current = _state.value
        _state.value = current.copy(
            state = WarmingState.IDLE,
            activeCpuThreads = 0,
            cpuDutyCycle = 0f,
            gpuIntensity = 0f,
            stopReason = reason
        )
        WarmingForegroundService.stop(context.applicationContext)
    }

    fun setMode(context: Context, mode: HeatMode) {
        init(context)
        val current = _state.value
        val target = computeTargetTemp(mode, current.safetyCeilingC)
        savePrefs(context) {
            putString(KEY_MODE, mode.name)
        }
        _state.value = current.copy(mode = mode, targetTempC = target)
        sampleAndGovern()
        // The service is refreshed only when the snapshot reports an active or paused session; an
        // idle mode change only updates state and prefs.
        if (current.isActiveOrPaused) {
            WarmingForegroundService.startOrUpdate(context.applicationContext)
        }
    }

    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    fun updateSettings(
        context: Context,
        useFahrenheit: Boolean? = null,
        safetyCeilingC: Float? = null,
        lowBatteryGuard: Boolean? = null,
        autoOffMinutes: Int? = null,
        screenBoost: Boolean? = null
    ) {
        init(context)
        val current = _state.value
        // Each null argument keeps the current value, yet all five keys are rewritten to prefs on
        // every call.
        val newFahrenheit = useFahrenheit ?: current.useFahrenheit
        val newCeiling = (safetyCeilingC ?: current.safetyCeilingC).coerceIn(
            MIN_CEILING_C, MAX_CEILING_C
        )
        val newLowBatt = lowBatteryGuard ?: current.lowBatteryGuard
        // Not range-checked; zero or a negative value disables auto-off, since sampleAndGovern
        // only checks the timer when it is above zero.
        val newAutoOff = autoOffMinutes ?: current.autoOffMinutes
        val newScreenBoost = screenBoost ?: current.screenBoost

        savePrefs(context) {
            putBoolean(KEY_FAHRENHEIT, newFahrenheit)
            putFloat(KEY_CEILING, newCeiling)
            putBoolean(KEY_LOW_BATT, newLowBatt)
            putInt(KEY_AUTO_OFF, newAutoOff)
            putBoolean(KEY_SCREEN_BOOST, newScreenBoost)
        }

        // The target is recomputed because it depends on the ceiling; in MAX mode it equals the
        // new ceiling.
        _state.value = current.copy(
            useFahrenheit = newFahrenheit,
            safetyCeilingC = newCeiling,
            targetTempC = computeTargetTemp(current.mode, newCeiling),
            lowBatteryGuard = newLowBatt,
            autoOffMinutes = newAutoOff,
            screenBoost = newScreenBoost
        )
        // Runs a pass at once so a lowered ceiling can trigger the cooling hold without waiting
        // for the next tick.
        sampleAndGovern()
    }

    private fun computeTargetTemp(mode: HeatMode, ceiling: Float): Float {
        return when (mode) {
            // MODERATE never exceeds the ceiling: whichever is lower of its default target and the
            // ceiling wins.
            HeatMode.MODERATE -> minOf(HeatMode.MODERATE.defaultTargetC, ceiling)
            HeatMode.MAX -> ceiling // Max Heat sits right against the user's cap.
        }
    }

    // ---------------------------------------------------------------------
    // Sampling + control loop (1 Hz)
    // ---------------------------------------------------------------------

    private fun sampleAndGovern(tick: Boolean = false) {
        val context = appContext ?: return
        val current = _state.value

        // A null receiver returns the sticky battery broadcast without registering anything,
        // giving a synchronous read each tick.
        val batteryStatus: Intent? = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // EXTRA_TEMPERATURE is in tenths of a degree, so 280 gives 28.0 °C; the result is clamped
        // to 0–75 °C.
        val tempTenthsC = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 280) ?: 280
        val tempC = (tempTenthsC / 10f).coerceIn(0f, 75f)
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) ?: 100
        // Scale is forced to at least 1 so the percentage never divides by zero; level 45 over
        // scale 50 gives 90%.
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.coerceAtLeast(1) ?: 100
        val batteryPct = (level * 100f / scale).toInt().coerceIn(0, 100)
        val voltageMv = batteryStatus?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 3900) ?: 3900
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // Any nonzero plug type counts as charging, which keeps the low-battery guard from firing.
        val isCharging = plugged != 0

        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val currentNowRaw = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0
        // Devices report either microamps or milliamps; large magnitudes are taken as microamps.
        val amperage = if (kotlin.math.abs(currentNowRaw) > 15_000) {
            kotlin.math.abs(currentNowRaw) / 1_000_000f
        } else {
            kotlin.math.abs(currentNowRaw) / 1_000f
        }
        // 3900 mV at 0.45 A gives about 1.76 W; the result is capped at 35 W.
        val sampleWatts = ((voltageMv / 1000f) * amperage).coerceIn(0f, 35f)
        // Blends 0.65 of the old value with 0.35 of the new sample; 2.0 W followed by a 3.0 W
        // sample gives 2.35 W.
        smoothedWatts = if (smoothedWatts <= 0.01f) sampleWatts else smoothedWatts * 0.65f + sampleWatts * 0.35f

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Before Android Q there is no thermal status API, so 0 is used, which never reaches the
        // severe check.
        val osThermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            powerManager?.currentThermalStatus ?: 0
        } else {
            0
        }

        // Baseline and peak follow the live reading while idle.
        if (current.state == WarmingState.IDLE) {
            baselineTempC = tempC
            peakTempC = tempC
        } else {
            peakTempC = maxOf(peakTempC, tempC)
            if (tick && (current.state == WarmingState.WARMING || current.state == WarmingState.HOLDING)) {
                activeElapsedSeconds += 1
            }
        }
        // Removing the oldest reading first caps the list at 90 samples, about a minute and a half
        // at one per second.
        if (historyList.size >= 90) historyList.removeFirst()
        historyList.addLast(tempC)

        // Recomputed each pass rather than read from the snapshot, so it always matches the
        // current mode and ceiling.
        val targetTempC = computeTargetTemp(current.mode, current.safetyCeilingC)
        var newState = current.state
        // These zero defaults mean idle, paused and hold states all drive the heater to nothing.
        var cpuThreads = 0
        var cpuDutyCycle = 0f
        var gpuIntensity = 0f

        val active = newState == WarmingState.WARMING ||
            newState == WarmingState.HOLDING ||
            newState == WarmingState.SAFETY_HOLD

        if (active) {
            // --- Hard shutoffs that END the session ---------------------------------
            if (current.lowBatteryGuard && !isCharging && batteryPct <= LOW_BATTERY_LIMIT) {
                stopWarming(context, "Auto-stopped at $LOW_BATTERY_LIMIT% battery to protect your charge")
                return
            }
            // With 30 minutes, the session ends on the tick where the counter reaches 1800.
            if (current.autoOffMinutes > 0 && activeElapsedSeconds >= current.autoOffMinutes * 60L) {
                stopWarming(context, "Warming timer (${current.autoOffMinutes} min) completed")
                return
            }

            // --- Safety ceiling / OS thermal -> enter the cooling hold --------------
            // A severe OS thermal status or running past the ceiling cuts all output.
            val severeOsOverheat = osThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
            // The 0.4 °C margin above the ceiling and the 1.2 °C gap below it for resuming form a
            // hysteresis band. With a 43 °C ceiling, the hold starts at 43.4 °C and ends at or
            // below 41.8 °C.
            val atHardCeiling = tempC >= current.safetyCeilingC + 0.4f
            if (severeOsOverheat || atHardCeiling) {
                newState = WarmingState.SAFETY_HOLD
                cpuThreads = 0
                cpuDutyCycle = 0f
                gpuIntensity = 0f
            } else if (newState == WarmingState.SAFETY_HOLD) {
                // Resume once we're comfortably back below the ceiling and the OS is no
                // longer severely throttling.
                if (tempC <= current.safetyCeilingC - 1.2f && !severeOsOverheat) {
                    newState = WarmingState.WARMING
                }
            }

            // Runs for WARMING, HOLDING and a SAFETY_HOLD that cleared earlier in this pass; a
            // hold still in force keeps its zero outputs.
            if (newState == WarmingState.WARMING || newState == WarmingState.HOLDING) {
                val deficit = targetTempC - tempC
                if (current.mode == HeatMode.MAX) {
                    // Max Heat: all cores, with CPU duty and GPU intensity ramping in
                    // proportion to how far below target we are.
                    cpuThreads = cpuHeater.totalCores
                    // A deficit of 0.6 gives p 0.5, so duty 0.725 and GPU 0.7. Output tapers
                    // toward 0.45 and 0.4 just below target, then drops to the hold levels at or
                    // above it.
                    if (deficit >= 1.2f) {
                        newState = WarmingState.WARMING
                        cpuDutyCycle = 1f
                        gpuIntensity = 1f
                    } else if (deficit > 0f) {
                        newState = WarmingState.WARMING
                        val p = (deficit / 1.2f).coerceIn(0f, 1f)
                        cpuDutyCycle = 0.55f * p + 0.45f
                        gpuIntensity = 0.6f * p + 0.4f
                    } else {
                        newState = WarmingState.HOLDING
                        cpuDutyCycle = 0.25f
                        gpuIntensity = 0.20f
                    }
                } else {
                    // Moderate Heat: about 65% of the cores (at least two) with gentler
                    // duty and GPU intensity, and a low-duty hold at the target.
                    cpuThreads = maxOf(2, (cpuHeater.totalCores * 0.65f).toInt())
                    if (deficit >= 1.5f) {
                        newState = WarmingState.WARMING
                        cpuDutyCycle = 0.72f
                        gpuIntensity = 0.52f
                    } else if (deficit > 0f) {
                        newState = WarmingState.WARMING
                        // A deficit of 0.75 gives p 0.5, so duty 0.5 and GPU 0.35, within the
                        // ranges 0.28–0.72 and 0.18–0.52.
                        val p = (deficit / 1.5f).coerceIn(0f, 1f)
                        cpuDutyCycle = 0.44f * p + 0.28f
                        gpuIntensity = 0.34f * p + 0.18f
                    } else {
                        newState = WarmingState.HOLDING
                        cpuDutyCycle = 0.16f
                        gpuIntensity = 0.12f
                    }
                }
            }
        }

        // Called on every pass, including with zero threads, so the heater always matches the
        // chosen output.
        cpuHeater.configure(cpuThreads, cpuDutyCycle)
        // Progress places the current temperature between a floor and the target; while
        // warming it never shows below 10%.
        val floorTempC = minOf(baselineTempC, 27f)
        // The span is at least 4 °C so a target near the floor never divides by a tiny or negative
        // number. A floor of 27 and a target of 43 give a span of 16, so 31 °C reads as 0.25.
        val span = (targetTempC - floorTempC).coerceAtLeast(4f)
        val rawProgress = ((tempC - floorTempC) / span).coerceIn(0f, 1f)
        val heatProgress = if (newState == WarmingState.WARMING && rawProgress < 0.1f) {
            maxOf(rawProgress, 0.1f)
        } else {
            rawProgress
        }
        val heatLevel = when {
            tempC >= 41.0f -> 5
            tempC >= 38.0f -> 4
            tempC >= 34.5f -> 3
            // Active warming always shows at least level 2, even below 31 °C.
            tempC >= 31.0f || newState == WarmingState.WARMING -> 2
            else -> 1
        }

        // The history goes out as a new list from toList, so observers do not share the mutable
        // deque.
        _state.value = current.copy(
            tempC = tempC,
            startTempC = baselineTempC,
            peakTempC = peakTempC,
            batteryPercent = batteryPct,
            voltageMv = voltageMv,
            powerWatts = smoothedWatts,
            isCharging = isCharging,
            osThermalStatus = osThermalStatus,
            state = newState,
            targetTempC = targetTempC,
            activeCpuThreads = cpuThreads,
            cpuDutyCycle = cpuDutyCycle,
            gpuIntensity = gpuIntensity,
            heatProgress = heatProgress,
            heatLevel = heatLevel,
            elapsedSeconds = activeElapsedSeconds,
            history = historyList.toList()
        )
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private fun readBatteryTempC(context: Context): Float {
        // Uses the same sticky-broadcast read, fallback and clamp as sampleAndGovern, here to seed
        // baseline and peak outside the tick.
        val status = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val tenths = status?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 280) ?: 280
        return (tenths / 10f).coerceIn(0f, 75f)
    }

    /**
     * Editor.apply updates the in-memory prefs at once and writes to disk in the background, so
     * callers do not block.
     */
    private inline fun savePrefs(context: Context, block: SharedPreferences.Editor.() -> Unit) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().apply(block).apply()
    }

}
