package com.ixdalin.rastreo

import kotlin.math.abs
import kotlin.math.max

/**
 * Qué lecturas sirven y cuándo toca mandar.
 */
class Filtro(var reglas: Reglas = Reglas()) {

    var ultimaAceptada: Lectura? = null
        private set
    var ultimaEnviada: Lectura? = null
        private set

    private var ultimoIntentoMs: Long? = null
    private var saltosSeguidos = 0

    fun revisar(l: Lectura): Veredicto {
        if (!l.lat.isFinite() || !l.lng.isFinite() || abs(l.lat) > 90 || abs(l.lng) > 180)
            return Veredicto.INVALIDA
        if (l.precision != null && l.precision > reglas.precisionMaxM)
            return Veredicto.IMPRECISA

        val prev = ultimaAceptada
        if (prev != null) {
            // An equal timestamp also counts as old.
            if (l.tiempoMs <= prev.tiempoMs) return Veredicto.VIEJA

            // dt is never below 1 s, so close timestamps do not inflate speed. 50 m in 0.2 s is
            // read as 50 m/s, which is 180 km/h.
            val dt = max(l.tiempoMs - prev.tiempoMs, 1000L) / 1000.0
            val kmh = (Geo.distanciaM(prev, l) / dt) * 3.6
            if (kmh > reglas.velocidadMaxKmh) {
                saltosSeguidos++
                // Al cuarto salto seguido la lectura se acepta igual.
                if (saltosSeguidos < 4) return Veredicto.SALTO
            }
        }
        // Any accepted reading resets the run of consecutive jumps.
        saltosSeguidos = 0
        ultimaAceptada = l
        return Veredicto.ACEPTADA
    }

    /** ¿Toca mandarla ya? Nunca antes de 2 s del último intento. */
    fun tocaEnviar(l: Lectura, ahoraMs: Long): Boolean {
        val ultimo = ultimoIntentoMs ?: return true
        val pasado = ahoraMs - ultimo
        if (pasado < 2000) return false                  // 1 aviso cada 2 s como mucho
        // Once the interval has passed, it sends even without movement.
        if (pasado >= reglas.intervaloMs) return true
        val prev = ultimaEnviada ?: return true
        return Geo.distanciaM(prev, l) >= reglas.distanciaM
    }

    /** ¿Pasaron ya 2 s desde el último intento? */
    fun libreDelPiso(ahoraMs: Long): Boolean =
        ultimoIntentoMs?.let { ahoraMs - it >= 2000 } ?: true

    /**
     * This marks an attempt whether or not it succeeded. Only enviada moves the distance
     * reference.
     */
    fun intento(ahoraMs: Long) { ultimoIntentoMs = ahoraMs }
    fun enviada(l: Lectura) { ultimaEnviada = l }
}
