package com.ixdalin.impresion

/**
 * Envío por trozos al imprimir: los bytes se parten y, según el transporte,
 * se deja una pausa de pocos milisegundos entre trozos.
 */
object Trozos {

    /** Tamaño de cada trozo según el transporte. */
    const val TAMANO_RED = 8 * 1024
    const val TAMANO_USB = 4 * 1024
    const val TAMANO_BLUETOOTH = 512
    const val TAMANO_BLE = 20

    /** Pausa entre trozos según el transporte. */
    const val PAUSA_RED_MS = 0L
    const val PAUSA_USB_MS = 0L
    const val PAUSA_BLUETOOTH_MS = 40L
    const val PAUSA_BLE_MS = 15L

    /** Parte [bytes] en trozos de hasta [tamano] bytes. */
    fun partir(bytes: ByteArray, tamano: Int): List<ByteArray> {
        // A size of zero or less would never advance the loop, so it is rejected up front.
        require(tamano > 0) { "tamaño inválido" }
        // Empty input yields no pieces at all, not one empty piece.
        if (bytes.isEmpty()) return emptyList()
        // Ceiling division sizes the list exactly: 1000 bytes at 512 gives 2 pieces, 512 and 488.
        val lista = ArrayList<ByteArray>((bytes.size + tamano - 1) / tamano)
        var i = 0
        while (i < bytes.size) {
            val fin = minOf(i + tamano, bytes.size)
            lista.add(bytes.copyOfRange(i, fin))
            i = fin
        }
        return lista
    }

    /** Tamaño del trozo para el tipo de conexión. */
    fun tamanoPara(transporte: String): Int = when (transporte) {
        "ble" -> TAMANO_BLE
        "usb" -> TAMANO_USB
        "bluetooth" -> TAMANO_BLUETOOTH
        else -> TAMANO_RED
    }

    /** Pausa entre trozos para el tipo de conexión. */
    fun pausaPara(transporte: String): Long = when (transporte) {
        "ble" -> PAUSA_BLE_MS
        "usb" -> PAUSA_USB_MS
        "bluetooth" -> PAUSA_BLUETOOTH_MS
        else -> PAUSA_RED_MS
    }
}
