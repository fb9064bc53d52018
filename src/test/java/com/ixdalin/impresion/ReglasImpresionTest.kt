/*
 * Unit tests, without Robolectric, for Errores.legible, Errores.sinPapel and Trozos.partir.
 */
package com.ixdalin.impresion

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ConnectException

/** The rules the print jobs rest on: readable errors, paper status, chunking. */
class ReglasImpresionTest {
    @Test
    fun legibleTraduceLosErrores() {
        // Each case pairs an exception and a transport with the text the page shows. An
        // ErrorTransporte message passes through unchanged.
        assertEquals("Sin papel", Errores.legible(ErrorTransporte("Sin papel"), "usb", null))
        assertEquals("Sin permiso de Bluetooth: acéptalo en la app", Errores.legible(SecurityException(), "bluetooth", null))
        assertEquals("Sin permiso USB: acepta el diálogo", Errores.legible(SecurityException("USB permission denied"), "usb", null))
        assertEquals("Bluetooth apagado", Errores.legible(Exception("Adapter is off"), "bluetooth", null))
        assertEquals("Tapa abierta", Errores.legible(Exception("cover open"), "usb", null))
        assertEquals("No responde en 1.2.3.4", Errores.legible(ConnectException("Connection refused"), "red", "1.2.3.4"))
        assertEquals("No se encontró la impresora", Errores.legible(Exception("no such device"), "usb", " "))
        // For red, an unrecognised message still reports the address as not answering.
        assertEquals("No responde en 1.2.3.4", Errores.legible(Exception("raro"), "red", "1.2.3.4"))
        // Longer messages are cut to 120 characters.
        assertEquals("x".repeat(120), Errores.legible(Exception("x".repeat(200)), "usb", null))
    }

    @Test
    fun sinPapelMiraLosBits0x20y0x40() {
        // 0x12 has neither bit set, 0x32 has 0x20 set and 0x52 has 0x40 set.
        assertFalse(Errores.sinPapel(0x12))
        assertTrue(Errores.sinPapel(0x32))
        assertTrue(Errores.sinPapel(0x52))
    }

    @Test
    fun partirDaTrozosExactos() {
        // 1000 bytes split at 512 give pieces of 512 and 488. Empty input gives no pieces, and a
        // size of 0 throws.
        val trozos = Trozos.partir(ByteArray(1000) { it.toByte() }, 512)
        assertEquals(listOf(512, 488), trozos.map { it.size })
        assertArrayEquals(ByteArray(1000) { it.toByte() }, trozos[0] + trozos[1])
        assertTrue(Trozos.partir(ByteArray(0), 512).isEmpty())
        assertTrue(runCatching { Trozos.partir(ByteArray(1), 0) }.isFailure)
    }
}
