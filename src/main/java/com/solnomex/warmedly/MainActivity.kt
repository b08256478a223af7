/*
 * Drives the single screen: it binds the layout's views, forwards taps on the start, pause/resume,
 * stop, mode, info and settings controls to ThermalController, and redraws everything from each
 * ThermalSnapshot that the controller's state emits. onCreate fixes the order: controller init,
 * view binding, insets, tap handlers, the stage breathing animation, then state collection. This
 * order means every lateinit view exists before the first snapshot is rendered. renderSnapshot is
 * the only place that derives view state from a snapshot, including the keep-screen-on flag and
 * the brightness override. The info dialog is tracked in openInfoDialog and refreshed on later
 * snapshots while it is shown, while the settings dialog keeps its edits in locals and sends them
 * to the controller only when its save button is tapped.
 */
package com.solnomex.warmedly

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.solnomex.warmedly.engine.GpuHeaterView
import com.solnomex.warmedly.engine.HeatMode
import com.solnomex.warmedly.engine.ThermalController
import com.solnomex.warmedly.engine.ThermalSnapshot
import com.solnomex.warmedly.engine.WarmingState
import com.solnomex.warmedly.ui.AtmosphereOverlayView
import com.solnomex.warmedly.ui.HeatMeterView
import com.solnomex.warmedly.ui.TempSparklineView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Main screen: renders the thermal state from [ThermalController] and forwards user actions to it.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Bound in bindViews; reading any lateinit field here before bindViews has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gpuHeaterView: GpuHeaterView
    private lateinit var stageContainer: View
    private lateinit var imgStageCold: ImageView
    private lateinit var imgStageWarm: ImageView
    private lateinit var imgStageHot: ImageView
    private lateinit var atmosphereOverlay: AtmosphereOverlayView

    private lateinit var hudRoot: View
    private lateinit var btnInfo: View
    private lateinit var btnSettings: View
    private lateinit var telemetryPill: View
    private lateinit var tvTelemetryPill: TextView
    private lateinit var tvLiveTemp: TextView
    private lateinit var tvStatusChip: TextView
    private lateinit var tvNoticeBanner: TextView
    private lateinit var tvProgressCaption: TextView
    private lateinit var heatMeter: HeatMeterView

    private lateinit var btnModeModerate: View
    private lateinit var tvModeModerateTitle: TextView
    private lateinit var tvModeModerateSub: TextView
    private lateinit var ivModFlame1: ImageView
    private lateinit var ivModFlame2: ImageView

    private lateinit var btnModeMax: View
    private lateinit var tvModeMaxTitle: TextView
    private lateinit var tvModeMaxSub: TextView
    private lateinit var ivMaxFlame1: ImageView
    private lateinit var ivMaxFlame2: ImageView
    private lateinit var ivMaxFlame3: ImageView

    private lateinit var btnStart: TextView
    private lateinit var activeControlsRow: LinearLayout
    private lateinit var btnPauseResume: TextView
    private lateinit var btnStop: TextView

    /**
     * Kept so onDestroy can cancel the stage animation, which repeats endlessly and never ends on
     * its own.
     */
    private var stageBreathAnimator: ObjectAnimator? = null
    /**
     * The latest info dialog, or null before the first one opens; renderSnapshot refreshes it
     * while it is showing, and onDestroy dismisses it.
     */
    private var openInfoDialog: Dialog? = null
    /** The latest settings dialog, so onDestroy can dismiss it while it is still open. */
    private var openSettingsDialog: Dialog? = null

    // Native Android 13+ POST_NOTIFICATIONS permission request launcher
    private val notifPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // Result is ignored; the app works either way.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must run before bindViews, because findViewById searches this content view.
        setContentView(R.layout.activity_main)

        // Initialize the thermal controller
        ThermalController.init(this)

        // Map all layout elements
        bindViews()
        // Runs after bindViews because the insets listener, the tap handlers and the animation all
        // reference the lateinit views.
        setupInsets()
        setupButtonInteractions()
        startStageLivingAnimation()

        // Observe unified model state
        observeThermalState()
    }

    override fun onResume() {
        super.onResume()
        // Resumed after super.onResume, mirroring onPause, which pauses the view before
        // super.onPause.
        gpuHeaterView.onResume()
    }

    override fun onPause() {
        gpuHeaterView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The animator repeats infinitely, so cancelling it here is the only thing that stops it;
        // an info or settings dialog still open is dismissed before the window goes away.
        stageBreathAnimator?.cancel()
        openInfoDialog?.dismiss()
        openSettingsDialog?.dismiss()
        super.onDestroy()
    }

    private fun bindViews() {
        gpuHeaterView = findViewById(R.id.gpuHeaterView)
        stageContainer = findViewById(R.id.stageContainer)
        imgStageCold = findViewById(R.id.imgStageCold)
        imgStageWarm = findViewById(R.id.imgStageWarm)
        imgStageHot = findViewById(R.id.imgStageHot)
        atmosphereOverlay = findViewById(R.id.atmosphereOverlay)

        hudRoot = findViewById(R.id.hudRoot)
        btnInfo = findViewById(R.id.btnInfo)
        btnSettings = findViewById(R.id.btnSettings)
        telemetryPill = findViewById(R.id.telemetryPill)
        tvTelemetryPill = findViewById(R.id.tvTelemetryPill)
        tvLiveTemp = findViewById(R.id.tvLiveTemp)
        tvStatusChip = findViewById(R.id.tvStatusChip)
        tvNoticeBanner = findViewById(R.id.tvNoticeBanner)
        tvProgressCaption = findViewById(R.id.tvProgressCaption)
        heatMeter = findViewById(R.id.heatMeter)

        btnModeModerate = findViewById(R.id.btnModeModerate)
        tvModeModerateTitle = findViewById(R.id.tvModeModerateTitle)
        tvModeModerateSub = findViewById(R.id.tvModeModerateSub)
        ivModFlame1 = findViewById(R.id.ivModFlame1)
        ivModFlame2 = findViewById(R.id.ivModFlame2)

        btnModeMax = findViewById(R.id.btnModeMax)
        tvModeMaxTitle = findViewById(R.id.tvModeMaxTitle)
        tvModeMaxSub = findViewById(R.id.tvModeMaxSub)
        ivMaxFlame1 = findViewById(R.id.ivMaxFlame1)
        ivMaxFlame2 = findViewById(R.id.ivMaxFlame2)
        ivMaxFlame3 = findViewById(R.id.ivMaxFlame3)

        btnStart = findViewById(R.id.btnStart)
        activeControlsRow = findViewById(R.id.activeControlsRow)
        btnPauseResume = findViewById(R.id.btnPauseResume)
        btnStop = findViewById(R.id.btnStop)
    }

    private fun setupInsets() {
        // With edge-to-edge on, content draws under the status and navigation bars, and padding
        // hudRoot by the system-bar insets keeps the HUD controls clear of them. Only top and
        // bottom are padded, so side insets are left to the layout.
        ViewCompat.setOnApplyWindowInsetsListener(hudRoot) { view, insets ->
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = sysBars.top, bottom = sysBars.bottom)
            // Returning the insets unconsumed lets the HUD's children receive them as well.
            insets
        }
    }

    private fun setupButtonInteractions() {
        // Start Action
        attachGameBounce(btnStart) {
            // The permission request is made from the start tap, before warming begins, and its
            // result does not affect what follows.
            requestNotifPermissionOnce()
            ThermalController.startWarming(this)
        }

        // Pause/Resume Toggle
        attachGameBounce(btnPauseResume) {
            // The state is read at tap time rather than cached, so the button acts on the latest
            // snapshot; every state other than PAUSED, including WARMING and HOLDING, leads to a
            // pause.
            val st = ThermalController.state.value.state
            if (st == WarmingState.PAUSED) {
                ThermalController.resumeWarming(this)
            } else {
                ThermalController.pauseWarming(this)
            }
        }

        // Stop
        attachGameBounce(btnStop) {
            ThermalController.stopWarming(this)
        }

        // Mode Selection: Moderate
        attachGameBounce(btnModeModerate) {
            ThermalController.setMode(this, HeatMode.MODERATE)
        }

        // Mode Selection: Max
        attachGameBounce(btnModeMax) {
            ThermalController.setMode(this, HeatMode.MAX)
        }

        // Graph/Metrics Informational Popup
        attachGameBounce(btnInfo) {
            showInfoDialog()
        }
        // The telemetry pill opens the same dialog as the info button.
        attachGameBounce(telemetryPill) {
            showInfoDialog()
        }

        // Settings
        attachGameBounce(btnSettings) {
            showSettingsDialog()
        }
    }

    /**
     * Attaches a scale-down/bounce touch animation and a haptic click handler.
     */
    private fun attachGameBounce(view: View, onTap: () -> Unit) {
        // The touch listener only animates scale. Pressed views shrink to 93% over 80 ms, and on
        // release or cancel they spring back to full size with an overshoot over 190 ms. Handling
        // ACTION_CANCEL means a gesture taken over by a parent still restores the size.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.animate()
                        .scaleX(0.93f)
                        .scaleY(0.93f)
                        .setDuration(80)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(190)
                        .setInterpolator(OvershootInterpolator(2.2f))
                        .start()
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs and fires the click listener below; returning true would drop every tap.
            false
        }
        // Taps arrive here, not in the touch listener, so the haptic tick and onTap run once per
        // completed click.
        view.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onTap()
        }
    }

    /**
     * Starts an endless, subtle breathing scale animation on the stage container.
     */
    private fun startStageLivingAnimation() {
        // Scale oscillates between 101.5% and 103.2% and never reaches 1, so the stage always
        // stays slightly enlarged.
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.015f, 1.032f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.015f, 1.032f)
        stageBreathAnimator = ObjectAnimator.ofPropertyValuesHolder(stageContainer, scaleX, scaleY).apply {
            duration = 2800
            // INFINITE with REVERSE runs from 1.015 to 1.032 and back, each leg taking 2800 ms,
            // until onDestroy cancels it.
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    private fun observeThermalState() {
        // lifecycleScope cancels this collection when the activity is destroyed. collectLatest
        // would cancel an unfinished render when a new value arrives, but renderSnapshot does not
        // suspend, so each collected snapshot is rendered fully.
        lifecycleScope.launch {
            ThermalController.state.collectLatest { snap ->
                renderSnapshot(snap)
            }
        }
    }

    /**
     * Updates all overlays, animations, window settings and texts to reflect the current heat state.
     */
    fun renderSnapshot(snap: ThermalSnapshot) {
        // 1. Hook core intensities to shader
        gpuHeaterView.setHeatIntensity(snap.gpuIntensity)

        // 2. Keep the screen on and optionally boost brightness while heating
        if (snap.isHeatingNow) {
            // The flag is set or cleared on every snapshot, so the screen may sleep again as soon
            // as isHeatingNow turns false.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val lp = window.attributes
        // Brightness is overridden to 0.96 only when heating and screenBoost are both true;
        // BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
        val targetBrightness = if (snap.isHeatingNow && snap.screenBoost) 0.96f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The window attributes are written back only on a change, so the many snapshots with the
        // same target do not reapply the layout params each time.
        if (lp.screenBrightness != targetBrightness) {
            lp.screenBrightness = targetBrightness
            window.attributes = lp
        }

        // 3. Two-stage cross-fade:
        // the warm image fades in over progress 0.0 to 0.5, the hot image over 0.5 to 1.0.
        val p = snap.heatProgress.coerceIn(0f, 1f)
        // Worked values: p = 0.3 gives warm 0.6 and hot 0 (clamped from -0.4), and p = 0.75 gives
        // warm 1 and hot 0.5. imgStageCold is never changed by this method.
        val warmAlpha = (p / 0.5f).coerceIn(0f, 1f)
        val hotAlpha = ((p - 0.5f) / 0.5f).coerceIn(0f, 1f)

        // Each snapshot starts a new 650 ms alpha animation from the current alpha, so frequent
        // snapshots blend smoothly instead of jumping.
        imgStageWarm.animate().alpha(warmAlpha).setDuration(650).start()
        imgStageHot.animate().alpha(hotAlpha).setDuration(650).start()

        // 4. Atmospheric overlay variables
        atmosphereOverlay.updateThermalVisuals(
            level = p,
            active = snap.isHeatingNow,
            isMaxMode = snap.mode == HeatMode.MAX
        )

        // 5. Update Typography
        tvLiveTemp.text = snap.formatTemp()
        tvLiveTemp.setTextColor(
            when {
                // Thresholds are checked from the top, so 41 °C takes the first branch even though
                // it also meets 36; the heating-only color applies only below 36 °C.
                snap.tempC >= 40.5f -> android.graphics.Color.parseColor("#C83B0E") // Intense glow orange
                snap.tempC >= 36.0f -> android.graphics.Color.parseColor("#C4630B") // Warm gold
                snap.isHeatingNow -> android.graphics.Color.parseColor("#9B5A12") // Friendly orange
                else -> android.graphics.Color.parseColor("#3A4B49")
            }
        )

        // 6. Update Status chips
        val wattsText = if (snap.powerWatts >= 0.4f) String.format(" • %.1f W", snap.powerWatts) else ""
        // wattsText is empty below 0.4 W, so 0.35 W shows just "Heating Up", while 2.34 W shows
        // "Heating Up • 2.3 W". String.format follows the default locale, so the decimal mark may
        // be a comma. As an expression without else, this when must cover every WarmingState.
        tvStatusChip.text = when (snap.state) {
            // IDLE still reports warmth at or above 36 °C, so a device that is cooling after a
            // session reads as still warm rather than chilly.
            WarmingState.IDLE -> if (snap.tempC >= 36f) "Still Warm • Ready" else "Chilly • Ready"
            WarmingState.WARMING -> "Heating Up$wattsText"
            WarmingState.HOLDING -> "Cozy Target Held$wattsText"
            WarmingState.PAUSED -> "Paused • Cooling Gently"
            WarmingState.SAFETY_HOLD -> "Safety Hold • Cooling"
        }
        tvStatusChip.setTextColor(
            when (snap.state) {
                WarmingState.WARMING -> android.graphics.Color.parseColor("#B44708") // High amber
                WarmingState.HOLDING -> android.graphics.Color.parseColor("#9E5409")
                WarmingState.SAFETY_HOLD -> android.graphics.Color.parseColor("#B22914") // Danger red
                else -> android.graphics.Color.parseColor("#475A57")
            }
        )

        tvTelemetryPill.text = "${snap.formatDelta()} • ${snap.batteryPercent}%"

        // 7. Render Notice strip
        if (!snap.stopReason.isNullOrBlank()) {
            // Any non-blank stopReason shows the banner; null, empty or whitespace-only values
            // hide it with GONE, so it takes no layout space.
            tvNoticeBanner.visibility = View.VISIBLE
            tvNoticeBanner.text = snap.stopReason
        } else {
            tvNoticeBanner.visibility = View.GONE
        }

        // 8. Render heat meter
        heatMeter.setHeatState(snap.heatProgress, snap.heatLevel, snap.isHeatingNow)

        // 9. Render short text caption
        val mins = snap.elapsedSeconds / 60
        // Elapsed time is split into minutes and zero-padded seconds: 125 s becomes "2:05", and
        // 3725 s becomes "62:05" because there is no hour field.
        val secs = snap.elapsedSeconds % 60
        val timerStr = String.format("%d:%02d", mins, secs)

        tvProgressCaption.text = when (snap.state) {
            WarmingState.IDLE -> "Press Start to warm toward ${snap.formatTemp(snap.targetTempC)}"
            WarmingState.WARMING -> "Heating to ${snap.formatTemp(snap.targetTempC)} • ${snap.formatDelta()} ($timerStr)"
            WarmingState.HOLDING -> "Holding steady warmth at ${snap.formatTemp()} ($timerStr)"
            WarmingState.PAUSED -> "Paused at ${snap.formatTemp()} • Tap Resume anytime"
            WarmingState.SAFETY_HOLD -> "Thermal guard active • Resting briefly"
        }

        // 10. Setup interaction state menus
        val isMod = snap.mode == HeatMode.MODERATE
        // The Moderate label shows the lower of that mode's default target and the safety ceiling,
        // so a ceiling set below the default caps the displayed Moderate target too; Max always
        // shows the ceiling itself.
        val modTarget = minOf(HeatMode.MODERATE.defaultTargetC, snap.safetyCeilingC)
        tvModeModerateSub.text = snap.formatTemp(modTarget)
        tvModeMaxSub.text = snap.formatTemp(snap.safetyCeilingC)

        // Update panel background shapes and active fonts clearly
        btnModeModerate.setBackgroundResource(if (isMod) R.drawable.bg_mode_active else R.drawable.bg_mode_inactive)
        // Only MODERATE counts as isMod, so any other mode highlights the Max panel; the two
        // panels are always styled as opposites.
        tvModeModerateTitle.setTextColor(android.graphics.Color.parseColor(if (isMod) "#6B2F06" else "#556664"))
        tvModeModerateSub.setTextColor(android.graphics.Color.parseColor(if (isMod) "#7D3B0B" else "#6B7C79"))
        ivModFlame1.setImageResource(if (isMod) R.drawable.ic_flame_gold else R.drawable.ic_flame_dim)
        ivModFlame2.setImageResource(if (isMod) R.drawable.ic_flame_gold else R.drawable.ic_flame_dim)

        btnModeMax.setBackgroundResource(if (!isMod) R.drawable.bg_mode_active else R.drawable.bg_mode_inactive)
        tvModeMaxTitle.setTextColor(android.graphics.Color.parseColor(if (isMod) "#556664" else "#6B2F06"))
        tvModeMaxSub.setTextColor(android.graphics.Color.parseColor(if (!isMod) "#7D3B0B" else "#6B7C79"))
        ivMaxFlame1.setImageResource(if (!isMod) R.drawable.ic_flame_gold else R.drawable.ic_flame_dim)
        ivMaxFlame2.setImageResource(if (!isMod) R.drawable.ic_flame_gold else R.drawable.ic_flame_dim)
        ivMaxFlame3.setImageResource(if (!isMod) R.drawable.ic_flame_gold else R.drawable.ic_flame_dim)

        // 11. Controls Visibility
        if (!snap.isActiveOrPaused) {
            // isActiveOrPaused decides which control set is shown: either the single Start button
            // or the pause/resume and stop row, never both.
            btnStart.visibility = View.VISIBLE
            activeControlsRow.visibility = View.GONE
        } else {
            btnStart.visibility = View.GONE
            activeControlsRow.visibility = View.VISIBLE
            // The label names the action a tap will take, matching the toggle in
            // setupButtonInteractions.
            btnPauseResume.text = if (snap.state == WarmingState.PAUSED) getString(R.string.btn_resume) else getString(R.string.btn_pause)
        }

        // 12. Keep open popup metrics updated live if visible
        openInfoDialog?.let { dialog ->
            if (dialog.isShowing) {
                // A dismissed dialog stays referenced but is not showing, so it is skipped until
                // showInfoDialog replaces it.
                updateInfoDialogContent(snap)
            }
        }
    }

    // --- Interactions with Dialogs ---

    private var infoSparklineView: TempSparklineView? = null
    /**
     * These point to views inside the current info dialog and stay null until one is first shown;
     * updateInfoDialogContent writes through them with safe calls.
     */
    private var infoMetricsView: TextView? = null

    private fun showInfoDialog() {
        // Any earlier info dialog is dismissed first, so at most one is open and the view fields
        // point at the visible one.
        openInfoDialog?.dismiss()
        val dialog = Dialog(this, R.style.WarmedlyDialog)
        dialog.setContentView(R.layout.dialog_info)

        infoMetricsView = dialog.findViewById(R.id.tvInfoMetrics)
        infoSparklineView = dialog.findViewById(R.id.sparklineView)
        val closeBtn = dialog.findViewById<View>(R.id.btnInfoClose)

        attachGameBounce(closeBtn) {
            dialog.dismiss()
        }

        // Initialize population
        updateInfoDialogContent(ThermalController.state.value)

        // Tracked so that renderSnapshot refreshes it on each new snapshot; the fill above used
        // the controller's current value, so the dialog is not blank while waiting for the next
        // emission.
        openInfoDialog = dialog
        dialog.show()
    }

    private fun updateInfoDialogContent(snap: ThermalSnapshot) {
        // The snapshot's whole history is handed to the sparkline on every refresh.
        infoSparklineView?.setHistory(snap.history)

        // Fractions become whole percents by truncation: 0.456 gives 45, and 0.999 gives 99.
        val gpuPct = (snap.gpuIntensity * 100f).toInt()
        val cpuPct = (snap.cpuDutyCycle * 100f).toInt()

        infoMetricsView?.text = buildString {
            append("Live Sensor: ${snap.formatTemp()}   (Start: ${snap.formatTemp(snap.startTempC)})\n")
            append("Session Peak: ${snap.formatTemp(snap.peakTempC)}   (${snap.formatDelta()})\n")
            append("Power Draw: ${String.format("%.1f W", snap.powerWatts)}   •   Battery: ${snap.batteryPercent}%\n")
            append("CPU Load: ${snap.activeCpuThreads}/${snap.totalCpuCores} cores ($cpuPct%)   •   GPU: $gpuPct%\n")
            append("Android Thermal: ${snap.osThermalLabel}")
        }
    }

    private fun showSettingsDialog() {
        val dialog = Dialog(this, R.style.WarmedlyDialog)
        dialog.setContentView(R.layout.dialog_settings)

        // The dialog starts from the snapshot that is current when it opens; later snapshots do
        // not change its controls.
        val snap = ThermalController.state.value

        val tvCeiling = dialog.findViewById<TextView>(R.id.tvCeilingLabel)
        val seekCeiling = dialog.findViewById<SeekBar>(R.id.seekCeiling)
        val swF = dialog.findViewById<SwitchCompat>(R.id.switchFahrenheit)
        val swLowBatt = dialog.findViewById<SwitchCompat>(R.id.switchLowBattery)
        val swBoost = dialog.findViewById<SwitchCompat>(R.id.switchScreenBoost)
        val btnTimer = dialog.findViewById<TextView>(R.id.btnTimerCycle)
        val btnSave = dialog.findViewById<View>(R.id.btnSettingsClose)

        // Local state parameters updated on change
        var selectedCeiling = snap.safetyCeilingC
        var selectedFahrenheit = snap.useFahrenheit

        // Auto-off timer selectors cycle order
        val timerOptions = listOf(15, 30, 60, 0) // 0 is No Limit
        // indexOf returns -1 for a stored value that is not in the list, which falls back to index
        // 1, or 30 minutes. Tapping the timer button cycles through 15, 30, 60 and 0 and then
        // wraps, with 0 shown as No Limit.
        var timerIndex = timerOptions.indexOf(snap.autoOffMinutes)
        if (timerIndex < 0) timerIndex = 1 // default 30m

        // Initialize view labels
        fun refreshLabels() {
            val tempStr = if (selectedFahrenheit) {
                // Converted only for the label, so 40.0 °C shows as 104.0°F; selectedCeiling
                // itself stays in Celsius.
                String.format("%.1f°F", (selectedCeiling * 9f / 5f) + 32f)
            } else {
                String.format("%.1f°C", selectedCeiling)
            }
            tvCeiling.text = "Max Heat Ceiling: $tempStr"

            val mins = timerOptions[timerIndex]
            btnTimer.text = if (mins == 0) "No Limit" else "$mins min"
        }

        // Init SeekBar ranges: e.g. range 38 to 44 -> seekBar progress 0 to 12 (representing 38.0 to 44.0 at 0.5 steps)
        seekCeiling.max = 12
        // Progress maps the ceiling to half-degree steps from 38: 41.0 gives 6, 41.2 also gives 6
        // by truncation, and values outside 38 to 44 are clamped to 0 or 12. This is set before
        // the listener below is attached, so it does not overwrite selectedCeiling, and an
        // untouched bar saves the snapshot's exact ceiling.
        seekCeiling.progress = ((selectedCeiling - ThermalController.MIN_CEILING_C) * 2f).toInt().coerceIn(0, 12)

        // Set before its change listener is attached, so no refresh fires here; refreshLabels
        // below draws the initial labels once.
        swF.isChecked = selectedFahrenheit
        swLowBatt.isChecked = snap.lowBatteryGuard
        swBoost.isChecked = snap.screenBoost

        refreshLabels()

        // Interactions
        seekCeiling.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for programmatic and user changes alike, since fromUser is not checked;
            // progress 6 gives 41.0 °C, and 12 gives 44.0 °C.
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // progress 0 to 12 -> target_C 38.0 to 44.0 linearly
                selectedCeiling = ThermalController.MIN_CEILING_C + (progress * 0.5f)
                refreshLabels()
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })

        swF.setOnCheckedChangeListener { _, isChecked ->
            selectedFahrenheit = isChecked
            refreshLabels()
        }

        btnTimer.setOnClickListener {
            // The modulo wraps index 3 (No Limit) back to index 0 (15 minutes).
            timerIndex = (timerIndex + 1) % timerOptions.size
            refreshLabels()
        }

        attachGameBounce(btnSave) {
            // Settings are applied only here. The switches are read directly at save time, while
            // the ceiling and timer come from the locals that the listeners updated.
            ThermalController.updateSettings(
                context = this,
                useFahrenheit = swF.isChecked,
                safetyCeilingC = selectedCeiling,
                lowBatteryGuard = swLowBatt.isChecked,
                autoOffMinutes = timerOptions[timerIndex],
                screenBoost = swBoost.isChecked
            )
            // Dismissed after updateSettings, so the new values reach the controller before the
            // dialog closes.
            dialog.dismiss()
        }

        dialog.show()
        openSettingsDialog = dialog
    }

    private fun requestNotifPermissionOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPerm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            // Launches the system prompt only while the permission is missing, so once it is
            // granted, start taps do nothing here.
            if (!hasPerm) {
                notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
