/*
 * The states of the warming session. IDLE means no session; WARMING and HOLDING drive the heater,
 * PAUSED and SAFETY_HOLD keep the session with the output at zero.
 */
package com.solnomex.warmedly.engine

enum class WarmingState {
    IDLE,
    WARMING,
    HOLDING,
    PAUSED,
    SAFETY_HOLD
}
