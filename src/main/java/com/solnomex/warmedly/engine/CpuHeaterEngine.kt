/*
 * Produces adjustable CPU load by running one thread per core that does floating-point math in 40
 * ms windows. configure stores the active-thread count and duty share in volatile fields and
 * starts the threads on first use. Each worker rereads those fields every window, so new settings
 * apply without restarting threads. stopAll clears running and interrupts the workers, which ends
 * every loop, and a later configure starts a fresh set of threads.
 */
package com.solnomex.warmedly.engine

import android.os.Process
import java.util.concurrent.locks.LockSupport
import kotlin.math.cos
import kotlin.math.sin

/**
 * Scales CPU load with one worker thread per core. Each active worker stays busy for a
 * duty-cycle share of a 40 ms window and parks for the rest.
 */
class CpuHeaterEngine {

    /**
     * The floor of 2 means at least two workers start even when the runtime reports a single
     * processor.
     */
    val totalCores = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
    private val workers = mutableListOf<Thread>()

    @Volatile
    private var running = false

    @Volatile
    private var activeThreadTarget: Int = 0

    @Volatile
    private var dutyCycle: Float = 0f

    /**
     * Each worker writes its latest result here after every busy phase, so the math has an
     * observable output.
     */
    @Volatile
    var sink: Double = 0.0
        private set

    @Synchronized
    fun configure(activeThreads: Int, duty: Float) {
        // Example: configure(10, 0.5f) on 8 cores gives a target of 8 and a duty of 0.5.
        val target = activeThreads.coerceIn(0, totalCores)
        val d = duty.coerceIn(0f, 1f)
        activeThreadTarget = target
        dutyCycle = d

        // A duty at or below 0.02 counts as off, the same threshold the workers use, and stopping
        // ends the threads rather than leaving them idle.
        if (target <= 0 || d <= 0.02f) {
            stopAll()
            return
        }

        ensureWorkersStarted()
        // Unparking wakes workers from their 120 ms idle park or their window rest, so they pick
        // up new settings at once.
        workers.forEach { worker ->
            LockSupport.unpark(worker)
        }
    }

    @Synchronized
    fun stopAll() {
        // Clearing running first makes every loop exit at its next check, and the interrupt also
        // ends any park in progress and ends a worker that only sees running once a later
        // configure has set it again.
        running = false
        activeThreadTarget = 0
        dutyCycle = 0f
        workers.forEach { worker ->
            LockSupport.unpark(worker)
            worker.interrupt()
        }
        workers.clear()
    }

    private fun ensureWorkersStarted() {
        // Repeated configure calls reuse the running threads, and every core gets a worker whether
        // or not it is currently active.
        if (running && workers.isNotEmpty()) return
        running = true
        workers.clear()
        repeat(totalCores) { index ->
            val worker = Thread({
                // A positive value is a lower priority than Android's default for these threads.
                Process.setThreadPriority(3)
                runComputeLoop(index)
            }, "Warmedly-CPU-$index").apply {
                // Daemon threads do not keep the process alive on their own.
                isDaemon = true
                start()
            }
            workers += worker
        }
    }

    private fun runComputeLoop(workerIndex: Int) {
        val windowMs = 40L
        val buffer = DoubleArray(4096) { i -> (i + workerIndex + 1) * 0.001337 }
        var heavyA = 1.1234567 + workerIndex * 0.17
        var heavyB = 0.9876543 + workerIndex * 0.23
        var prng = 0x5a3c9e17L xor (workerIndex.toLong() shl 16)
        var offset = workerIndex * 31

        while (running && !Thread.currentThread().isInterrupted) {
            val duty = dutyCycle
            // Workers whose index is at or above the target idle in 120 ms parks, so lowering the
            // target parks the highest-numbered workers first.
            if (workerIndex >= activeThreadTarget || duty <= 0.02f) {
                LockSupport.parkNanos(120_000_000L)
                continue
            }

            // Example: a duty of 0.5 gives 20_000_000 ns of work, followed by a park of about 20
            // ms.
            val busyNs = (windowMs * 1_000_000L * duty).toLong()
            val start = System.nanoTime()

            // The busy phase ends with its share of the window even at full duty, so a changed duty
            // or thread target takes effect from the next window.
            do {
                for (i in 0 until 96) {
                    // Masking with 4095 keeps the index inside the 4096-element buffer.
                    val idx = (offset + i * 17) and 4095
                    val x = buffer[idx]
                    val s = sin(heavyA + x)
                    val c = cos(heavyB - x)
                    heavyA = kotlin.math.sqrt(heavyA * heavyA + s * s + 0.000123) * 0.70710678 + c * 0.29289322
                    heavyB = heavyB * 0.85 + (s * c + x) * 0.15
                    prng = prng * 6364136223846793005L + 1442695040888963407L xor (prng ushr 21)
                    buffer[idx] = heavyA + heavyB + ((prng and 0xFF).toDouble() * 1e-5)
                }
                // Moving the offset makes the next batch touch different buffer elements.
                offset = (offset + 137) and 4095
                // Values that pass one million or become NaN are reset, so later iterations keep
                // working on ordinary numbers.
                if (heavyA > 1_000_000.0 || heavyA.isNaN()) heavyA = 1.23456
                if (heavyB > 1_000_000.0 || heavyB.isNaN()) heavyB = 0.65432
            } while (running && System.nanoTime() - start < busyNs)

            sink = heavyA + heavyB + buffer[offset]

            if (running && duty < 0.95f) {
                val elapsed = System.nanoTime() - start
                // The park fills the rest of the 40 ms window and lasts at least 1 ms. If the busy
                // phase ran 45 ms, the worker still parks for 1 ms.
                val sleepNs = (windowMs * 1_000_000L - elapsed).coerceAtLeast(1_000_000L)
                LockSupport.parkNanos(sleepNs)
            }
        }
    }
}
