/*
 * The heater's workers follow a new configuration within a window, even after running at full
 * duty.
 */
package com.solnomex.warmedly

import com.solnomex.warmedly.engine.CpuHeaterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CpuHeaterEngineTest {

    @Test
    fun workerAtFullDutyParksWhenTheThreadTargetDrops() {
        val engine = CpuHeaterEngine()
        try {
            engine.configure(2, 1f)
            Thread.sleep(100)
            engine.configure(1, 1f)
            @Suppress("UNCHECKED_CAST")
            val second = (CpuHeaterEngine::class.java.getDeclaredField("workers")
                .apply { isAccessible = true }.get(engine) as List<Thread>)[1]
            val deadline = System.currentTimeMillis() + 2000
            while (second.state != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) Thread.sleep(5)
            assertEquals(Thread.State.TIMED_WAITING, second.state)
        } finally {
            engine.stopAll()
        }
    }
}
