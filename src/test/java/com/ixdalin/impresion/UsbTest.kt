/*
 * Runs USB detection, printing and the permission flow through Pagina, with devices registered in
 * Robolectric's UsbManager shadow. Devices are built directly from UsbInterface, UsbConfiguration
 * and UsbDevice.Builder. What the printer receives is collected in ShadowConexionUsb.recibido, a
 * buffer shared across tests that each test resets first.
 */
package com.ixdalin.impresion

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import com.getcapacitor.JSObject
import mx.ixdalin.app.Pagina
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShadowConexionUsb

/** Printing over USB, with Robolectric's USB manager holding the attached devices. */
@RunWith(RobolectricTestRunner::class)
class UsbTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var pagina: Pagina

    /** A device with one interface of [clase] that has a bulk IN and a bulk OUT endpoint. */
    private fun dispositivo(nombre: String, producto: String, clase: Int): UsbDevice {
        val interfaz = UsbInterface(0, 0, null, clase, 1, 2)
        // 0x81 is the IN endpoint and 0x01 the OUT one, since bit 0x80 gives the direction.
        // Usb.enviar writes through the OUT one.
        interfaz.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuracion = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(interfaz)) }
        // The builder takes a serial reader, and this one answers "1" for any caller.
        return UsbDevice.Builder(nombre, 1, 2, 0, 0, 0, "IXD", producto, "1.0", arrayOf(configuracion), null, false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(paquete: String?) = "1" })
    }

    private val impresora by lazy { dispositivo("/dev/bus/usb/001/002", "Termica 80", UsbConstants.USB_CLASS_PRINTER) }

    @Before
    fun arrancar() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // The buffer lives outside this instance and carries over from test to test, so it is
        // reset under its lock before each test.
        synchronized(ShadowConexionUsb.recibido) { ShadowConexionUsb.recibido.reset() }
        pagina = Pagina()
    }

    private fun usb(bytes: ByteArray) = JSObject().put("transporte", "usb").put("direccion", impresora.deviceName)
        .put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP))

    @Test
    fun detectarListaSoloImpresoras() {
        // The last argument grants permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(impresora, true)
        // A HID keyboard has no printer-class interface, so only one USB entry is expected.
        shadowOf(usb).addOrUpdateUsbDevice(dispositivo("/dev/bus/usb/001/003", "Teclado", UsbConstants.USB_CLASS_HID), true)
        val usbs = pagina.llamar("Impresion", "detectar").datos.getJSONArray("impresoras").let { lista ->
            (0 until lista.length()).map { lista.getJSONObject(it) }.filter { it.getString("transporte") == "usb" }
        }
        assertEquals(1, usbs.size)
        assertEquals(impresora.deviceName, usbs[0].getString("direccion"))
        assertEquals("Termica 80", usbs[0].getString("nombre"))
        assertEquals("OTG", usbs[0].getString("nota"))
    }

    @Test
    fun imprimeYPruebaPorLaSalidaBulk() {
        shadowOf(usb).addOrUpdateUsbDevice(impresora, true)
        // 10,000 bytes go through in chunks and must arrive complete and in order.
        val ticket = ByteArray(10_000) { (it * 7).toByte() }
        assertEquals(null, pagina.llamar("Impresion", "imprimir", usb(ticket)).error)
        assertArrayEquals(ticket, ShadowConexionUsb.recibido.toByteArray())

        ShadowConexionUsb.recibido.reset()
        // probar sends only ESC @; the empty bytes add nothing.
        assertEquals(true, pagina.llamar("Impresion", "probar", usb(ByteArray(0))).datos.getBool("ok"))
        assertArrayEquals(byteArrayOf(0x1B, 0x40), ShadowConexionUsb.recibido.toByteArray())
    }

    @Test
    fun sinPermisoLoPideYAvisaLaRespuesta() {
        // The device is added without permission, so imprimir fails and asks the system, which the
        // test then answers.
        shadowOf(usb).addOrUpdateUsbDevice(impresora, false)
        val eventos = pagina.escuchar("Impresion", "permisoUsb")
        assertEquals(
            "Sin permiso USB: acepta el diálogo y vuelve a imprimir",
            pagina.llamar("Impresion", "imprimir", usb(byteArrayOf(1))).error,
        )
        // The system answers through the plugin's PendingIntent, filling in the device and the answer.
        PendingIntent.getBroadcast(app, 0, Intent("com.ixdalin.impresion.PERMISO_USB").setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, impresora).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // The answer becomes a permisoUsb event carrying the device's address and the grant.
        pagina.esperar { eventos.isNotEmpty() }
        assertEquals(impresora.deviceName, eventos[0].datos.getString("direccion"))
        assertEquals(true, eventos[0].datos.getBool("permitido"))
    }

    /**
     * No device was added, so dispositivo finds nothing under that name.
     */
    @Test
    fun direccionDesconocidaNoSeEncuentra() {
        assertEquals(
            "No se encontró la impresora en ${impresora.deviceName}",
            pagina.llamar("Impresion", "imprimir", usb(byteArrayOf(1))).error,
        )
    }
}
