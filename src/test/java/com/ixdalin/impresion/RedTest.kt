/*
 * Runs network printing through Pagina against ImpresoraRed, a printer listening on loopback whose
 * received bytes and paper state the tests read and set. Each test gets a new printer on a port
 * the system picks. It is addressed in the "ip:port" form that Red.abrir accepts and is closed
 * afterwards.
 */
package com.ixdalin.impresion

import android.Manifest
import android.util.Base64
import com.getcapacitor.JSObject
import mx.ixdalin.app.Pagina
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ImpresoraRed
import java.net.ServerSocket

/** Printing over the LAN, against the stand-in printer on loopback. */
@RunWith(RobolectricTestRunner::class)
class RedTest {
    private lateinit var impresora: ImpresoraRed
    private lateinit var pagina: Pagina
    private lateinit var direccion: String

    @Before
    fun arrancar() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Port 0 lets the system choose a free port, and puerto() reports which one it chose.
        impresora = ImpresoraRed("127.0.0.1", 0)
        direccion = "127.0.0.1:${impresora.puerto()}"
        pagina = Pagina()
    }

    @After
    fun cerrar() = impresora.close()

    private fun red(opciones: JSObject = JSObject()) = opciones.put("transporte", "red").put("direccion", direccion)

    @Test
    fun imprimeElTicketCompleto() {
        // Values cycle every 251 bytes rather than 256, so a block that lands in the wrong place
        // does not line up with the same values.
        val ticket = ByteArray(9000) { (it % 251).toByte() }
        val respuesta = pagina.llamar("Impresion", "imprimir", red().put("bytes", Base64.encodeToString(ticket, Base64.NO_WRAP)))
        assertEquals(null, respuesta.error)
        // The printer reads on its own side, so the test waits for the full count before
        // comparing.
        pagina.esperar { impresora.recibido().size >= ticket.size }
        assertArrayEquals(ticket, impresora.recibido())
    }

    @Test
    fun imprimirRechazaSinBytesYTransporteDesconocido() {
        assertEquals("Sin bytes que imprimir", pagina.llamar("Impresion", "imprimir", red().put("bytes", "")).error)
        val fax = red().put("transporte", "fax").put("bytes", "G0A=")
        assertEquals("Transporte no soportado en Android: fax", pagina.llamar("Impresion", "imprimir", fax).error)
    }

    @Test
    fun probarLeeElPapel() {
        var respuesta = pagina.llamar("Impresion", "probar", red()).datos
        assertEquals(true, respuesta.getBool("ok"))
        assertEquals("Responde en $direccion", respuesta.getString("mensaje"))

        impresora.setSinPapel(true)
        respuesta = pagina.llamar("Impresion", "probar", red()).datos
        assertEquals(false, respuesta.getBool("ok"))
        assertEquals("Sin papel", respuesta.getString("mensaje"))

        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // the probe's connect is refused.
        val libre = ServerSocket(0).use { it.localPort }
        direccion = "127.0.0.1:$libre"
        assertEquals("No responde en $direccion", pagina.llamar("Impresion", "probar", red()).datos.getString("mensaje"))
    }

    @Test
    fun escanearEncuentraSoloLaImpresora() {
        ImpresoraRed("127.0.0.77", 9100).use {
            assertEquals(listOf("127.0.0.77"), Red.escanear(listOf("127.0.0")))
        }
    }
}
