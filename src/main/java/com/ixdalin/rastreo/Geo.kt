/*
 * Computes the great-circle distance in metres with the haversine formula on a sphere of radius
 * 6,371 km. The Lectura overload only forwards the coordinates.
 */
package com.ixdalin.rastreo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Distancia entre dos puntos, en metros (haversine). */
object Geo {
    private const val RADIO_M = 6_371_000.0

    fun distanciaM(a: Lectura, b: Lectura): Double = distanciaM(a.lat, a.lng, b.lat, b.lng)

    fun distanciaM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(p1) * cos(p2) * sin(dLng / 2).pow(2)
        // min(1.0, …) keeps rounding error from pushing sqrt(a) above 1, which would make asin
        // return NaN.
        return 2 * RADIO_M * asin(min(1.0, sqrt(a)))
    }
}
