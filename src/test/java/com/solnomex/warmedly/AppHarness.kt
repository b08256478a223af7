/*
 * Shared set-up for the tests: the host's battery (a sticky ACTION_BATTERY_CHANGED broadcast), a
 * fresh start of ThermalController for each test (the object outlives a test inside Robolectric's
 * sandbox, as it would outlive an activity in a process), MainActivity started as the launcher
 * does, taps, and the 1 Hz tick run on the main looper. Every session is stopped afterwards, so no
 * heater thread outlives its test.
 */
package com.solnomex.warmedly

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.solnomex.warmedly.engine.ThermalController
import com.solnomex.warmedly.engine.ThermalSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.math.roundToInt

abstract class AppHarness {
    val app get() = RuntimeEnvironment.getApplication()
    val snap: ThermalSnapshot get() = ThermalController.state.value
    lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun freshController() {
        // Frames wait for the clock instead of moving it, so only tick moves the 1 s loop on.
        ShadowChoreographer.setPaused(true)
        ThermalController::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        val state = ThermalController::class.java.getDeclaredField("_state")
            .apply { isAccessible = true }.get(null) as MutableStateFlow<ThermalSnapshot>
        state.value = ThermalSnapshot()
        setBattery(28f)
    }

    @After
    fun stopSession() {
        ThermalController.stopWarming(app)
        controller?.pause()?.stop()?.destroy()
    }

    fun setBattery(tempC: Float, level: Int = 80, plugged: Int = 0) {
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, (tempC * 10).roundToInt())
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
        )
    }

    fun launch(): MainActivity {
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
        activity = controller!!.get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the controller's 1 s tick run [seconds] times (idleFor runs what is due at its end). */
    fun tick(seconds: Int = 1) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun visibility(id: Int): Int = activity.findViewById<View>(id).visibility
}
