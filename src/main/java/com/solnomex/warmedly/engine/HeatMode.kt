/*
 * Two heat presets, each with a label, a target in °C, a subtitle and a flame count.
 */
package com.solnomex.warmedly.engine

enum class HeatMode(
    val displayName: String,
    val defaultTargetC: Float,
    val subtitle: String,
    val flameCount: Int
) {
    MODERATE("Moderate", 38.5f, "Cozy ~38.5°C", 2),
    MAX("Max", 43.0f, "Toasty ~43°C", 3)
}
