package com.ixdalin.rastreo

/** Reglas del filtro: cada cuánto y a qué distancia se manda, y qué lecturas se descartan. */
data class Reglas(
    val intervaloMs: Long = 15_000,
    val distanciaM: Double = 30.0,
    val precisionMaxM: Double = 50.0,
    val velocidadMaxKmh: Double = 150.0,
)
