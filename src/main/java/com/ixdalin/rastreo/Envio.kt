package com.ixdalin.rastreo

import java.net.URI

import org.json.JSONObject

/**
 * Cómo viaja la lectura: el cuerpo JSON con el token del encargo.
 */
object Envio {

    /**
     * p_edad_s is the reading's age in tenths of a second: 1,234 ms gives round(12.34) / 10 = 1.2.
     * A clock behind the reading gives 0.
     */
    fun cuerpo(token: String, l: Lectura, ahoraMs: Long): String =
        JSONObject().apply {
            put("p_token", token)
            put("p_lat", l.lat)
            put("p_lng", l.lng)
            put("p_precision", l.precision.nullable())
            put("p_rumbo", l.rumbo.nullable())
            put("p_velocidad", l.velocidad.nullable())
            put("p_edad_s", edadS(l, ahoraMs))
        }.toString()

    /** Cuánto tenía la lectura ya cuando salió, en segundos con un decimal. */
    fun edadS(l: Lectura, ahoraMs: Long): Double =
        Math.round(maxOf(ahoraMs - l.tiempoMs, 0).toDouble() / 100.0) / 10.0

    /**
     * JSONObject rejects NaN and infinite doubles, so these go out as JSON null.
     */
    private fun Double?.nullable(): Any = if (this == null || isNaN() || isInfinite()) JSONObject.NULL else this

    /**
     * ¿Sigue activo el encargo? Solo un `"activo": false` explícito lo apaga;
     * un cuerpo inesperado (o nada) lo da por activo.
     */
    fun sigueActivo(respuesta: String?): Boolean {
        if (respuesta.isNullOrBlank()) return true
        return try {
            val j = JSONObject(respuesta)
            // Only a boolean false stops the task. A string "false" or a 0 still counts as active.
            !j.has("activo") || j.isNull("activo") || j.get("activo") != false
        } catch (e: Exception) { true }
    }

    /**
     * ¿Se puede mandar la ubicación a este servidor? `HTTPS`, o `HTTP` si
     * [permiteTextoPlano] acepta el host. Nada más.
     */
    fun urlValida(url: String?, permiteTextoPlano: (String) -> Boolean): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            // Relative or host-less URLs are refused before the scheme is checked.
            val host = uri.host ?: return false
            // The scheme is lowercased first, so "HTTPS" is accepted.
            when (uri.scheme?.lowercase()) {
                "https" -> true
                "http" -> permiteTextoPlano(host)
                else -> false
            }
        } catch (e: Exception) { false }
    }
}
