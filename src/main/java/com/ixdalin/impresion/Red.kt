/*
 * Finds and drives network printers over plain TCP sockets. escanear probes whole a.b.c.1 to .254
 * ranges in parallel with a short connect timeout. probar and enviar both go through abrir, which
 * parses "a.b.c.d[:port]" and returns a socket that is already connected and has a read timeout;
 * the caller closes it with use.
 */
package com.ixdalin.impresion

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Transporte de red: ESC/POS crudo por TCP, al puerto 9100 salvo que la dirección traiga
 * ":puerto".
 */
object Red {

    private const val PUERTO = 9100
    private const val ESPERA_ESCANEO_MS = 300
    private const val ESPERA_MS = 5000

    /** Hosts .1 a .254 de cada prefijo "a.b.c" que aceptan conexión en el puerto 9100. */
    fun escanear(prefijos: List<String>): List<String> {
        // With 32 threads, one prefix means 254 probes of at most 300 ms each, so about 8 rounds
        // or roughly 2.4 s at worst.
        val hilos = Executors.newFixedThreadPool(32)
        try {
            val pruebas = prefijos.flatMap { prefijo -> (1..254).map { "$prefijo.$it" } }
                .map { ip -> ip to hilos.submit<Boolean> { conecta(ip) } }
            // The futures are awaited in submission order, so hits come out in ascending host
            // order within each prefix.
            return pruebas.filter { it.second.get() }.map { it.first }
        } finally {
            hilos.shutdownNow()
        }
    }

    private fun conecta(ip: String): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(ip, PUERTO), ESPERA_ESCANEO_MS) }
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Pide el estado del papel (DLE EOT 4). Sin papel lanza ErrorTransporte; una impresora que
     * acepta la conexión pero no contesta el estado cuenta como que responde.
     */
    fun probar(destino: String?) {
        abrir(destino).use { socket ->
            socket.getOutputStream().apply { write(byteArrayOf(0x10, 0x04, 0x04)); flush() }
            // The read waits at most ESPERA_MS because abrir set soTimeout. A timeout becomes -1,
            // as does end of stream, and both skip the paper check.
            val estado = try { socket.getInputStream().read() } catch (_: java.net.SocketTimeoutException) { -1 }
            if (estado >= 0 && Errores.sinPapel(estado)) throw ErrorTransporte("Sin papel")
        }
    }

    /** Envía los bytes en trozos y cierra. */
    fun enviar(destino: String?, datos: ByteArray) {
        abrir(destino).use { socket ->
            val salida = socket.getOutputStream()
            for (trozo in Trozos.partir(datos, Trozos.tamanoPara("red"))) {
                salida.write(trozo)
                salida.flush()
                Thread.sleep(Trozos.pausaPara("red"))
            }
        }
    }

    private fun abrir(destino: String?): Socket {
        val partes = Regex("""(\d{1,3}(?:\.\d{1,3}){3})(?::(\d{1,5}))?""").matchEntire(destino?.trim().orEmpty())
            ?: throw ErrorTransporte("Dirección inválida: $destino")
        val puerto = partes.groupValues[2].ifEmpty { "$PUERTO" }.toInt()
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(partes.groupValues[1], puerto), ESPERA_MS)
            socket.soTimeout = ESPERA_MS
        } catch (e: Exception) {
            // The socket is closed on failure, so a refused or timed-out connection leaves no open
            // socket behind when the error is rethrown.
            socket.close()
            throw e
        }
        return socket
    }
}
