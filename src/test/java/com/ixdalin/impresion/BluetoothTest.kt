/*
 * Drives the Impresion plugin through Pagina, using Bluetooth devices built from Robolectric's
 * shadows. Classic printing is observed by reading the shadow RFCOMM socket's output sink on a
 * helper thread. BLE printing is observed through a GATT service whose characteristic records
 * every value written to it. Each test grants the Bluetooth permissions first, except the one that
 * checks the permission request.
 */
package com.ixdalin.impresion

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Base64
import com.getcapacitor.JSObject
import mx.ixdalin.app.Pagina
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Printing over classic Bluetooth and BLE, with Robolectric's Bluetooth shadows as the printers. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adaptador = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Property initializers and init blocks run in source order, so a plain val here would build
     * the page before init enables the adapter; making it lazy avoids that.
     */
    private val pagina by lazy { Pagina() }
    private val mac = "00:11:22:33:AA:BB"

    init {
        shadowOf(adaptador).setEnabled(true)
    }

    private fun conPermiso() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /**
     * getRemoteDevice hands back a device for any MAC. The shadow gives it a name and a bond
     * state, bonded by default.
     */
    private fun impresora(direccion: String = mac, nombre: String = "Termica", emparejada: Boolean = true): BluetoothDevice =
        adaptador.getRemoteDevice(direccion).also {
            shadowOf(it).setName(nombre)
            shadowOf(it).setBondState(if (emparejada) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        }

    /** What reaches the classic RFCOMM socket, read on another thread as the printer would. */
    private fun leerSocket(dispositivo: BluetoothDevice, cuantos: Int): () -> ByteArray {
        // The bytes the plugin sends to this device arrive in this socket's outputStreamSink.
        // readNBytes blocks until cuantos bytes arrive, so it runs on its own thread while the
        // test calls the plugin.
        val socket = dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        var leido = ByteArray(0)
        val lector = thread { leido = shadowOf(socket).outputStreamSink.readNBytes(cuantos) }
        // join gives up after 10 s, and the lambda then returns an empty array if the read never
        // finished, so a missing write fails the assertion instead of hanging the test.
        return { lector.join(10_000); leido }
    }

    /** A BLE printer exposing [servicioId] with [caracteristicaId]; returns the pieces written to it. */
    private fun ble(dispositivo: BluetoothDevice, servicioId: String, caracteristicaId: String): List<ByteArray> {
        // A CopyOnWriteArrayList lets the test read the pieces while writes may still be added
        // from another thread.
        val trozos = CopyOnWriteArrayList<ByteArray>()
        val servicio = BluetoothGattService(UUID.fromString(servicioId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        servicio.addCharacteristic(
            object : BluetoothGattCharacteristic(
                UUID.fromString(caracteristicaId), PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE,
            ) {
                // Every value set on the characteristic is copied into trozos, so later reuse of
                // the caller's array cannot change what was recorded.
                @Deprecated("as the platform's")
                override fun setValue(value: ByteArray?): Boolean = super.setValue(value).also { trozos.add(value!!.copyOf()) }
            },
        )
        // When the plugin connects over GATT, the shadow gatt gets the service to discover and the
        // callback is told the link is up with status 0, which is GATT_SUCCESS.
        shadowOf(dispositivo).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(servicio)
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        }
        return trozos
    }

    /**
     * Each byte is i*3 wrapped to a byte; for example, index 100 gives 300, stored as 44. This
     * lets the assertions check both order and content.
     */
    private fun ticket(tamano: Int) = ByteArray(tamano) { (it * 3).toByte() }

    private fun imprimir(transporte: String, bytes: ByteArray, direccion: String = mac) = pagina.llamar(
        "Impresion", "imprimir",
        JSObject().put("transporte", transporte).put("direccion", direccion).put("bytes", Base64.encodeToString(bytes, Base64.NO_WRAP)),
    )

    @Test
    fun detectarListaLasEmparejadasOElMotivo() {
        conPermiso()
        shadowOf(adaptador).setBondedDevices(setOf(impresora(), impresora("00:11:22:33:AA:CC", "Cocina")))
        val lista = pagina.llamar("Impresion", "detectar").datos.getJSONArray("impresoras")
        // The list is filtered by transporte because it can also hold entries from other
        // transports.
        val bluetooth = (0 until lista.length()).map { lista.getJSONObject(it) }.filter { it.getString("transporte") == "bluetooth" }
        assertEquals(setOf(mac to "Termica", "00:11:22:33:AA:CC" to "Cocina"), bluetooth.map { it.getString("direccion") to it.getString("nombre") }.toSet())
        assertEquals(listOf("emparejada", "emparejada"), bluetooth.map { it.getString("nota") })

        // With the adapter off, the first entry carries no address and gives the reason in its
        // name.
        shadowOf(adaptador).setEnabled(false)
        val apagado = pagina.llamar("Impresion", "detectar").datos.getJSONArray("impresoras").getJSONObject(0)
        assertEquals("", apagado.getString("direccion"))
        assertEquals("Bluetooth: Bluetooth apagado", apagado.getString("nombre"))
    }

    @Test
    fun emparejarPorMac() {
        conPermiso()
        impresora()
        val emparejar = { direccion: String -> pagina.llamar("Impresion", "emparejar", JSObject().put("direccion", direccion)).datos }
        assertEquals(true, emparejar(mac).getBool("ok"))
        // This device starts unbonded, and setCreatedBond(true) makes the pairing request succeed
        // even though the MAC is passed in lower case.
        shadowOf(impresora("00:11:22:33:AA:CC", emparejada = false)).setCreatedBond(true)
        assertEquals(true, emparejar("00:11:22:33:aa:cc").getBool("ok"))
        val mala = emparejar("zz")
        assertEquals(false, mala.getBool("ok"))
        assertEquals("Dirección inválida: zz", mala.getString("mensaje"))
    }

    @Test
    fun imprimeYPruebaPorElSocketClasico() {
        conPermiso()
        val datos = ticket(1200)
        val recibido = leerSocket(impresora(), datos.size)
        assertEquals(null, imprimir("bluetooth", datos).error)
        assertArrayEquals(datos, recibido())
        // AA:CC was never bonded, so the plugin refuses before sending anything.
        assertEquals("Impresora no emparejada: emparéjala en la app", imprimir("bluetooth", datos, "00:11:22:33:AA:CC").error)
    }

    @Test
    fun probarMandaEscArroba() {
        conPermiso()
        val recibido = leerSocket(impresora(), 2)
        val respuesta = pagina.llamar("Impresion", "probar", JSObject().put("transporte", "bluetooth").put("direccion", mac)).datos
        assertEquals(true, respuesta.getBool("ok"))
        assertEquals("Responde en $mac", respuesta.getString("mensaje"))
        assertArrayEquals(byteArrayOf(0x1B, 0x40), recibido())
    }

    @Test
    fun probarSinPermisoLoPideYRespondeNo() {
        // lanzar does not wait for the answer. The permission dialog is answered with a refusal,
        // and only then does the call resolve.
        val respuesta = pagina.lanzar("Impresion", "probar", JSObject().put("transporte", "bluetooth").put("direccion", mac))
        pagina.responderPermisos(false)
        pagina.esperar { respuesta.isNotEmpty() }
        assertEquals("Sin permiso de Bluetooth: acéptalo en la app", respuesta[0].datos.getString("mensaje"))
    }

    @Test
    fun imprimePorBleEnTrozosDe20() {
        conPermiso()
        val trozos = ble(impresora(), "49535343-fe7d-4ae5-8fa9-9fafd205e455", "49535343-8841-43f4-a8d4-ecbe34729bb3")
        val datos = ticket(90)
        assertEquals(null, imprimir("ble", datos).error)
        // The 90 bytes go out in 20-byte writes: four full pieces and a last one of 10.
        assertEquals(listOf(20, 20, 20, 20, 10), trozos.map { it.size })
        assertArrayEquals(datos, trozos.reduce(ByteArray::plus))

        // The same device now exposes an unknown service, so the plugin finds no ESC/POS
        // characteristic to write to.
        ble(impresora(), "0000ffff-0000-1000-8000-00805f9b34fb", "49535343-8841-43f4-a8d4-ecbe34729bb3")
        assertEquals("La impresora Bluetooth no expone un servicio ESC/POS conocido", imprimir("ble", datos).error)
    }

    @Test
    fun siFallaElClasicoSeIntentaBle() {
        conPermiso()
        val dispositivo = impresora()
        val socket = dispositivo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Robolectric's socket throws the connect exception once it is closed.
        shadowOf(socket).setConnectException(IOException("read failed, socket might closed or timeout"))
        socket.close()
        val trozos = ble(dispositivo, "000018f0-0000-1000-8000-00805f9b34fb", "00002af1-0000-1000-8000-00805f9b34fb")
        // The classic connect now fails, so printing over "bluetooth" succeeds only because the
        // plugin falls back to BLE on the same device.
        assertEquals(null, imprimir("bluetooth", ticket(30)).error)
        assertArrayEquals(ticket(30), trozos.reduce(ByteArray::plus))

        // With no known service on BLE either, both paths fail and the error names the address.
        ble(dispositivo, "0000ffff-0000-1000-8000-00805f9b34fb", "00002af1-0000-1000-8000-00805f9b34fb")
        assertEquals("No responde en $mac", imprimir("bluetooth", ticket(30)).error)
    }
}
