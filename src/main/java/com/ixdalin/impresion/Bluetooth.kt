package com.ixdalin.impresion

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Transporte Bluetooth por dos vías: clásica SPP (RFCOMM) y BLE vía GATT.
 * Los fallos conocidos (sin adaptador, apagado, sin permiso, no emparejada)
 * se lanzan como ErrorTransporte.
 */
object Bluetooth {

    /**
     * Standard Serial Port Profile UUID, used for the RFCOMM socket.
     */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Servicios/características usadas por impresoras térmicas BLE; cada servicio va con la característica del mismo índice.
    private val SERVICIOS = listOf(
        "000018f0-0000-1000-8000-00805f9b34fb",
        "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
        "49535343-fe7d-4ae5-8fa9-9fafd205e455"
    ).map { UUID.fromString(it) }

    /**
     * Index-aligned with SERVICIOS. The first service whose paired characteristic exists wins, so
     * list order sets priority.
     */
    private val CARACTERISTICAS = listOf(
        "00002af1-0000-1000-8000-00805f9b34fb",
        "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f",
        "49535343-8841-43f4-a8d4-ecbe34729bb3"
    ).map { UUID.fromString(it) }

    /** Adaptador BT validado: presente y encendido, o ErrorTransporte. */
    fun adaptador(ctx: Context): BluetoothAdapter {
        // `as?` makes a missing BluetoothManager report the same "no Bluetooth" error as a null
        // adapter.
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager)?.adapter
            ?: throw ErrorTransporte("Este equipo no tiene Bluetooth")
        if (!adapter.isEnabled) throw ErrorTransporte("Bluetooth apagado")
        return adapter
    }

    /** Dispositivos emparejados. */
    @SuppressLint("MissingPermission")
    fun emparejados(ctx: Context): List<BluetoothDevice> = try {
        adaptador(ctx).bondedDevices?.toList() ?: emptyList()
    } catch (e: SecurityException) {
        throw ErrorTransporte("Sin permiso de Bluetooth: acéptalo en la app")
    }

    /** Valida la MAC y devuelve la impresora, que debe estar emparejada. */
    @SuppressLint("MissingPermission")
    fun dispositivo(ctx: Context, direccion: String?): BluetoothDevice {
        val adapter = adaptador(ctx)
        // checkBluetoothAddress only accepts uppercase hex, so input is trimmed and uppercased.
        // Null becomes empty and fails the check.
        val mac = direccion?.trim()?.uppercase().orEmpty()
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw ErrorTransporte("Dirección inválida: $direccion")
        }
        val dispositivo = adapter.getRemoteDevice(mac)
        if (dispositivo.bondState != BluetoothDevice.BOND_BONDED) {
            throw ErrorTransporte("Impresora no emparejada: emparéjala en la app")
        }
        return dispositivo
    }

    /**
     * Devuelve true cuando ya existe emparejamiento. Si no existe, solicita
     * el bonding y devuelve si se pudo iniciar.
     */
    @SuppressLint("MissingPermission")
    fun emparejar(ctx: Context, direccion: String?): Boolean {
        val adapter = adaptador(ctx)
        val mac = direccion?.trim()?.uppercase().orEmpty()
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw ErrorTransporte("Dirección inválida: $direccion")
        }
        val dispositivo = adapter.getRemoteDevice(mac)
        // Short-circuit: createBond is only called when not bonded. True can mean bonding merely
        // started, not finished.
        return dispositivo.bondState == BluetoothDevice.BOND_BONDED || dispositivo.createBond()
    }

    /**
     * Clásica (SPP/RFCOMM). Envía en trozos de 512 bytes con 40 ms entre
     * trozos y espera 300 ms al final antes de cerrar el socket.
     */
    @SuppressLint("MissingPermission")
    fun enviarSpp(ctx: Context, direccion: String?, bytes: ByteArray) {
        val dispositivo = dispositivo(ctx, direccion)
        // Discovery in progress slows connections. Failing to cancel it is ignored.
        try { adaptador(ctx).cancelDiscovery() } catch (_: Exception) {}
        val socket = try {
            dispositivo.createRfcommSocketToServiceRecord(SPP)
        } catch (e: SecurityException) {
            throw ErrorTransporte("Sin permiso de Bluetooth: acéptalo en la app")
        }
        // `use` closes the socket even if connect or a write throws.
        socket.use {
            socket.connect()
            val salida = socket.outputStream
            for (trozo in Trozos.partir(bytes, Trozos.TAMANO_BLUETOOTH)) {
                salida.write(trozo)
                salida.flush()
                Thread.sleep(Trozos.PAUSA_BLUETOOTH_MS)
            }
            // The pause lets the last chunk reach the printer before the link closes.
            Thread.sleep(300)
        }
    }

    /**
     * BLE vía GATT. Busca una característica conocida entre los servicios
     * habituales y escribe en trozos de 20 bytes, esperando hasta 500 ms la
     * confirmación de cada uno. Lanza ErrorTransporte si no conecta en 8 s
     * o no encuentra la característica.
     */
    @SuppressLint("MissingPermission")
    fun enviarBle(ctx: Context, direccion: String?, bytes: ByteArray) {
        val dispositivo = dispositivo(ctx, direccion)
        val conectado = CountDownLatch(1)
        // An array so the callback always reads the current latch, which is replaced per chunk.
        val escrito = arrayOf(CountDownLatch(1))
        var caracteristica: BluetoothGattCharacteristic? = null
        var error: String? = null

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, estado: Int) {
                when (estado) {
                    BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Keeps an earlier error, such as no known service. Counting down releases
                        // the wait at once instead of after 8 s.
                        error = error ?: "Bluetooth desconectado"
                        conectado.countDown()
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                for ((i, servicioId) in SERVICIOS.withIndex()) {
                    val servicio = gatt.getService(servicioId)
                        ?: continue
                    val encontrada = servicio.getCharacteristic(CARACTERISTICAS[i])
                        ?: continue
                    caracteristica = encontrada
                    break
                }
                if (caracteristica == null) {
                    error = "La impresora Bluetooth no expone un servicio ESC/POS conocido"
                }
                // Released either way; the waiting thread decides through `error`.
                conectado.countDown()
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) = escrito[0].countDown()
        }

        val gatt = dispositivo.connectGatt(ctx, false, callback)
        try {
            // The 8 s covers connection plus service discovery, since the latch only drops after
            // discovery or disconnect.
            if (!conectado.await(8, TimeUnit.SECONDS)) throw ErrorTransporte("No responde en $direccion")
            error?.let { throw ErrorTransporte(it) }
            // Non-null here: `error` stays null only when discovery found a characteristic.
            val destino = caracteristica!!
            destino.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            for (trozo in Trozos.partir(bytes, Trozos.TAMANO_BLE)) {
                // A fresh latch before each write, so the wait below is for this chunk's callback.
                escrito[0] = CountDownLatch(1)
                destino.value = trozo
                if (!gatt!!.writeCharacteristic(destino)) throw ErrorTransporte("No se pudo escribir por Bluetooth")
                // The result is not checked: after 500 ms without confirmation the next chunk is
                // still sent.
                escrito[0].await(500, TimeUnit.MILLISECONDS)
                Thread.sleep(Trozos.PAUSA_BLE_MS)
            }
            Thread.sleep(300)
        } finally {
            // Exceptions here are swallowed so they cannot replace the one already propagating.
            try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        }
    }
}
