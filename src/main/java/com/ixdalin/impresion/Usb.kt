/*
 * Sends print data to USB printers attached in host mode. A device counts as a printer when one of
 * its interfaces has the printer class. dispositivo finds an attached device by the name the page
 * stored. enviar claims that interface and writes through its first bulk OUT endpoint.
 */
package com.ixdalin.impresion

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/** Transporte USB (OTG): impresoras de la clase USB de impresora, por su salida bulk. */
object Usb {

    private const val ESPERA_MS = 5000

    fun manager(ctx: Context): UsbManager = ctx.getSystemService(Context.USB_SERVICE) as UsbManager

    fun esImpresora(d: UsbDevice): Boolean = interfazImpresora(d) != null

    /** El nombre del dispositivo en el sistema, que la página devuelve como dirección. */
    fun direccionDe(d: UsbDevice): String = d.deviceName

    /**
     * A null address, or one that no attached device has, matches nothing and ends in
     * ErrorTransporte.
     */
    fun dispositivo(ctx: Context, direccion: String?): UsbDevice =
        manager(ctx).deviceList.values.firstOrNull { direccionDe(it) == direccion }
            ?: throw ErrorTransporte("No se encontró la impresora en $direccion")

    private fun interfazImpresora(d: UsbDevice): UsbInterface? =
        (0 until d.interfaceCount).map(d::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    /** Escribe los bytes en trozos por la salida bulk de la interfaz de impresora. */
    fun enviar(ctx: Context, d: UsbDevice, datos: ByteArray) {
        val interfaz = interfazImpresora(d) ?: throw ErrorTransporte("El dispositivo USB no es una impresora")
        val salida = (0 until interfaz.endpointCount).map(interfaz::getEndpoint).firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        } ?: throw ErrorTransporte("La impresora USB no tiene salida de datos")
        val conexion = manager(ctx).openDevice(d) ?: throw ErrorTransporte("No se pudo abrir la impresora USB")
        try {
            // force = true lets the claim detach a kernel driver that holds the interface.
            if (!conexion.claimInterface(interfaz, true)) throw ErrorTransporte("No se pudo tomar la impresora USB")
            try {
                for (trozo in Trozos.partir(datos, Trozos.tamanoPara("usb"))) {
                    // bulkTransfer returns the number of bytes sent, or a negative value on
                    // failure or after the 5 s timeout.
                    if (conexion.bulkTransfer(salida, trozo, trozo.size, ESPERA_MS) < 0) {
                        throw ErrorTransporte("No se pudo enviar por USB")
                    }
                    Thread.sleep(Trozos.pausaPara("usb"))
                }
            } finally {
                // The nested finally blocks release the interface before the connection is closed,
                // even when a transfer throws.
                conexion.releaseInterface(interfaz)
            }
        } finally {
            conexion.close()
        }
    }
}
