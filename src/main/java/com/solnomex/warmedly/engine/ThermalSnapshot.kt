/*
 * Holds one immutable reading of device temperature, power, warming control, CPU/GPU load and user
 * preferences. Derived flags, the OS thermal label and unit-aware text are recomputed from these
 * fields on every access.
 */
package com.solnomex.warmedly.engine

/**
 * Immutable snapshot of thermal, power, control and preference state.
 */
data class ThermalSnapshot(
    // thermal + power
    val tempC: Float = 28f,
    val startTempC: Float = 28f,
    val peakTempC: Float = 28f,
    val batteryPercent: Int = 100,
    val voltageMv: Int = 3900,
    val powerWatts: Float = 0f,
    val isCharging: Boolean = false,
    val osThermalStatus: Int = 0,

    // control state
    val state: WarmingState = WarmingState.IDLE,
    val mode: HeatMode = HeatMode.MODERATE,
    val targetTempC: Float = HeatMode.MODERATE.defaultTargetC,
    val safetyCeilingC: Float = 43f,

    // load
    val activeCpuThreads: Int = 0,
    val totalCpuCores: Int = 4,
    val cpuDutyCycle: Float = 0f,
    val gpuIntensity: Float = 0f,

    // heating progress
    val heatProgress: Float = 0f,
    val heatLevel: Int = 1,

    // time
    val elapsedSeconds: Long = 0L,

    // temperature history
    val history: List<Float> = emptyList(),

    // reason for last stop
    val stopReason: String? = null,

    // preferences
    val useFahrenheit: Boolean = false,
    val lowBatteryGuard: Boolean = true,
    val autoOffMinutes: Int = 30,
    val screenBoost: Boolean = false
) {
    /**
     * Rise since warming began, clamped at zero so a drop below the start reading shows no change;
     * for example, start 30 and now 28.5 gives 0.
     */
    val deltaC: Float get() = (tempC - startTempC).coerceAtLeast(0f)
    val isActiveOrPaused: Boolean get() = state != WarmingState.IDLE
    val isHeatingNow: Boolean get() = state == WarmingState.WARMING || state == WarmingState.HOLDING

    /**
     * Codes 4 to 6 share "Critical", and any other value, including negatives, falls back to
     * "Normal".
     */
    val osThermalLabel: String
        get() = when (osThermalStatus) {
            0 -> "Cool"
            1 -> "Warm"
            2 -> "Toasty"
            3 -> "Hot (OS Guard)"
            4, 5, 6 -> "Critical"
            else -> "Normal"
        }

    fun formatTemp(celsius: Float = tempC): String {
        // Converts to Fahrenheit when that preference is set; for example, 37 gives 98.6.
        val v = if (useFahrenheit) celsius * 9f / 5f + 32f else celsius
        // Uses the default locale, so the decimal separator can be a comma.
        return "%.1f°%s".format(v, if (useFahrenheit) "F" else "C")
    }

    fun formatDelta(): String {
        val d = deltaC
        // A difference scales by 9/5 without the +32 offset, so a 2°C rise reads +3.6°F.
        val v = if (useFahrenheit) d * 9f / 5f else d
        return "+%.1f°%s".format(v, if (useFahrenheit) "F" else "C")
    }
}
