/*
 * The heater's workers follow a new configuration within a window, even after running at full
 * duty, and a stopped set of workers ends even when heat comes straight back.
 */
package com.solnomex.warmedly

import com.solnomex.warmedly.engine.CpuHeaterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CpuHeaterEngineTest {

    /**
     * Reads the private workers list through reflection and copies it, so later configure or
     * stopAll calls cannot change what the test holds.
     */
    @Suppress("UNCHECKED_CAST")
    private fun workersOf(engine: CpuHeaterEngine) = (CpuHeaterEngine::class.java.getDeclaredField("workers")
        .apply { isAccessible = true }.get(engine) as List<Thread>).toList()

    /**
     * Starts two workers at full duty, then lowers the target to one. The second worker must reach
     * TIMED_WAITING within 2 s; the loop polls every 5 ms and then asserts once.
     */
    @Test
    fun workerAtFullDutyParksWhenTheThreadTargetDrops() {
        val engine = CpuHeaterEngine()
        try {
            engine.configure(2, 1f)
            // Gives both workers time to start spinning at full duty before the target drops.
            Thread.sleep(100)
            engine.configure(1, 1f)
            // Index 1 takes the second worker from the list as it stands after the drop.
            val second = workersOf(engine)[1]
            val deadline = System.currentTimeMillis() + 2000
            while (second.state != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) Thread.sleep(5)
            assertEquals(Thread.State.TIMED_WAITING, second.state)
        } finally {
            engine.stopAll()
        }
    }

    /**
     * Five rounds that collect the current workers, stop them and configure new ones straight
     * away. Every collected thread must end within a 1 s join.
     */
    @Test
    fun stoppedWorkersEndWhenHeatIsSwitchedStraightBackOn() {
        val engine = CpuHeaterEngine()
        val stopped = mutableListOf<Thread>()
        try {
            engine.configure(1, 0.5f)
            repeat(5) {
                Thread.sleep(50)
                stopped += workersOf(engine)
                engine.stopAll()
                engine.configure(1, 0.5f)
            }
            stopped.forEach { it.join(1000) }
            // On failure, the message lists the names of the threads still alive.
            assertTrue(stopped.filter { it.isAlive }.map { it.name }.toString(), stopped.none { it.isAlive })
        } finally {
            // Runs even when an assertion fails, so no worker outlives the test.
            engine.stopAll()
        }
    }
}
