package com.ixdalin.impresion

/**
 * Traduce la excepción cruda de cualquier transporte (Bluetooth, red, USB) a
 * un mensaje legible. Usa el mensaje propio del ErrorTransporte si tiene
 * uno; si no, interpreta el texto por palabras clave. El mensaje genérico
 * se recorta a 120 caracteres.
 */
object Errores {
    fun legible(e: Throwable, transporte: String, direccion: String?): String {
        // A messaged ErrorTransporte is already user-facing and passes through unchanged.
        if (e is ErrorTransporte && !e.message.isNullOrBlank()) return e.message!!
        // Without a message the class name is used, so a bare SecurityException still matches
        // "securityexception".
        val msg = (e.message ?: e.javaClass.simpleName).lowercase()
        val extra = if (!direccion.isNullOrBlank()) " en $direccion" else ""
        // Branches are tested in order and the first match wins, so earlier keywords take
        // precedence.
        return when {
            "usb" in msg && ("permiso" in msg || "denied" in msg) ->
                "Sin permiso USB: acepta el diálogo"
            "sin permiso" in msg || "permission" in msg || "securityexception" in msg ->
                "Sin permiso de Bluetooth: acéptalo en la app"
            "bluetooth apagado" in msg ||
                ("adapter" in msg && "off" in msg) -> "Bluetooth apagado"
            "no emparejad" in msg -> "Impresora no emparejada: emparéjala en la app"
            "papel" in msg || "paper" in msg -> "Sin papel"
            "tapa" in msg || "cover" in msg -> "Tapa abierta"
            "econnrefused" in msg || "connection refused" in msg ||
                "timed out" in msg || "timeout" in msg || "unreachable" in msg ||
                "no route" in msg || "failed to connect" in msg ||
                "read failed" in msg || "socket might closed" in msg -> "No responde$extra"
            "no se encontr" in msg || "not found" in msg || "no such device" in msg ->
                "No se encontró la impresora$extra"
            "direcci" in msg && "inválid" in msg -> "Dirección inválida: $direccion"
            // For network transport any unmatched error reads as no response. Others fall through
            // to the raw message.
            transporte == "red" -> "No responde$extra"
            else -> (e.message ?: "Error de impresión").take(120)
        }
    }

    /** Sin papel si está activo alguno de los bits 0x20 o 0x40 del estado. */
    fun sinPapel(estado: Int): Boolean = (estado and 0x60) != 0
}
