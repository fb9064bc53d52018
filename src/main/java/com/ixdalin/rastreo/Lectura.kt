package com.ixdalin.rastreo

/**
 * Puro Kotlin, sin dependencias de Android.
 */
data class Lectura(
    val lat: Double,
    val lng: Double,
    val precision: Double?,    // metros
    val rumbo: Double?,
    val velocidad: Double?,
    val tiempoMs: Long,        // cuándo se midió, no cuándo llegó
)
