/*
 * Keeps the current job's settings (server URL, key, token, filter rules, notification texts and
 * start time) in a private SharedPreferences store and restores them across restarts. guardar
 * writes every field, leer rebuilds a Config or returns null, and borrar wipes the store. vencida
 * applies a 12-hour safety limit measured from inicioMs.
 */
package com.ixdalin.rastreo

import android.content.Context
import android.content.SharedPreferences

/**
 * Datos del encargo en curso: a dónde mandar lo que se mide y quién es.
 */
data class Config(
    val url: String,
    val apikey: String,
    val token: String,
    val reglas: Reglas,
    val titulo: String,
    val texto: String,
    /** Cuándo arrancó el encargo: arma el tope de seguridad. */
    val inicioMs: Long,
) {
    /**
     * Reglas values are Doubles but are stored as Floats, so a save followed by leer can return
     * slightly different numbers. apply() writes asynchronously.
     */
    fun guardar(p: SharedPreferences) {
        p.edit()
            .putString("url", url)
            .putString("apikey", apikey)
            .putString("token", token)
            .putLong("intervaloMs", reglas.intervaloMs)
            .putFloat("distanciaM", reglas.distanciaM.toFloat())
            .putFloat("precisionMaxM", reglas.precisionMaxM.toFloat())
            .putFloat("velocidadMaxKmh", reglas.velocidadMaxKmh.toFloat())
            .putString("titulo", titulo)
            .putString("texto", texto)
            .putLong("inicioMs", inicioMs)
            .apply()
    }

    /** Tiene doce horas o más andando, o el reloj quedó antes del inicio: tope de seguridad. */
    fun vencida(ahoraMs: Long = System.currentTimeMillis()): Boolean =
        ahoraMs - inicioMs >= TOPE_MS || ahoraMs < inicioMs

    companion object {
        const val PREFS = "rastreo"
        const val TITULO = "IXDALIN · Entrega en curso"
        const val TEXTO = "Compartiendo tu ubicación mientras entregas"
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms.
         */
        const val TOPE_MS = 12L * 60 * 60 * 1000

        fun prefs(c: Context): SharedPreferences =
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Returns null if url, apikey or token is missing. Missing rule values fall back to the
         * defaults of a fresh Reglas(), and missing texts fall back to TITULO and TEXTO.
         */
        fun leer(p: SharedPreferences): Config? {
            val url = p.getString("url", null) ?: return null
            val apikey = p.getString("apikey", null) ?: return null
            val token = p.getString("token", null) ?: return null
            val r = Reglas()
            // A missing inicioMs reads as 0. With that value, vencida returns true for any
            // present-day clock, because now minus 0 far exceeds TOPE_MS.
            return Config(
                url = url,
                apikey = apikey,
                token = token,
                reglas = Reglas(
                    intervaloMs = p.getLong("intervaloMs", r.intervaloMs),
                    distanciaM = p.getFloat("distanciaM", r.distanciaM.toFloat()).toDouble(),
                    precisionMaxM = p.getFloat("precisionMaxM", r.precisionMaxM.toFloat()).toDouble(),
                    velocidadMaxKmh = p.getFloat("velocidadMaxKmh", r.velocidadMaxKmh.toFloat()).toDouble(),
                ),
                titulo = p.getString("titulo", null) ?: TITULO,
                texto = p.getString("texto", null) ?: TEXTO,
                inicioMs = p.getLong("inicioMs", 0),
            )
        }

        /**
         * clear() removes every key in this preferences file, not only the keys that guardar
         * wrote.
         */
        fun borrar(p: SharedPreferences) = p.edit().clear().apply()
    }
}
