/*
 * Exposes printing and device control to the web page through Capacitor: printer discovery,
 * Bluetooth pairing, connection tests and sending bytes over network, USB, classic Bluetooth or
 * BLE, plus the foreground service, immersive mode, battery optimization and keeping the screen
 * on. Discovery, tests and prints are queued on one worker thread, and window changes are posted
 * to the UI thread. Methods that use Bluetooth check the "bluetooth" alias first; if it is missing
 * they request it and continue in the matching @PermissionCallback. The inmersivoActivo flag is
 * shared by inmersivo, handleOnResume and the focus listener added in load, so the mode is
 * restored when the app comes back. The USB receiver registered in load turns permission answers
 * into "permisoUsb" events and is released in handleOnDestroy, together with the executor.
 */
package com.ixdalin.impresion

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors

/**
 * Plugin de Capacitor que envía los bytes de impresión por Bluetooth, BLE, USB o red, y
 * controla el servicio en primer plano, el modo inmersivo y la pantalla encendida.
 */
@CapacitorPlugin(
    name = "Impresion",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN],
        ),
        Permission(alias = "notificaciones", strings = [android.Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class ImpresionPlugin : Plugin() {

    /**
     * A single worker runs jobs in the order they were submitted, so a print never overlaps a test
     * or a scan. After handleOnDestroy calls shutdown, it rejects any new job.
     */
    private val hilos = Executors.newSingleThreadExecutor()

    /** El receptor del permiso USB que registra load; se suelta al destruirse el plugin. */
    private var receptorUsb: BroadcastReceiver? = null

    /**
     * Only Android 12 (S) and later have these runtime Bluetooth permissions. On older versions
     * this returns false and callers go ahead without asking.
     */
    private fun necesitaPermisoBluetooth(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED

    @PluginMethod
    fun detectar(call: PluginCall) {
        // If the alias is not granted, Capacitor saves the call and passes it to
        // detectarTrasPermiso after the user answers.
        if (necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "detectarTrasPermiso")
            return
        }
        detectarAhora(call)
    }

    /**
     * Runs whatever the user answered. If access was denied, the Bluetooth read fails inside
     * detectarAhora and appears as an error entry instead of a rejection.
     */
    @PermissionCallback
    private fun detectarTrasPermiso(call: PluginCall) = detectarAhora(call)

    /**
     * Reúne las impresoras Bluetooth emparejadas, las USB conectadas y las que responden en
     * las subredes locales; un fallo en una fuente no impide revisar las demás.
     */
    private fun detectarAhora(call: PluginCall) = hilos.execute {
        // The call always resolves, possibly with an empty list, because every source is wrapped
        // in its own try.
        val impresoras = JSArray()

        try {
            Bluetooth.emparejados(context).forEach { dispositivo ->
                agregar(impresoras, "bluetooth", dispositivo.address, dispositivo.name ?: "Impresora Bluetooth", "emparejada")
            }
        } catch (e: Exception) {
            // A Bluetooth failure becomes an entry with an empty address whose name carries the
            // readable message, so the page can show it alongside real printers.
            agregar(impresoras, "bluetooth", "", "Bluetooth: " + Errores.legible(e, "bluetooth", null), null)
        }

        try {
            // Failures while listing USB devices are dropped without any entry, unlike Bluetooth
            // failures.
            Usb.manager(context).deviceList.values
                .filter(Usb::esImpresora)
                .forEach { agregar(impresoras, "usb", Usb.direccionDe(it), it.productName ?: "Impresora USB", "OTG") }
        } catch (_: Exception) { }

        try {
            val lan = NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress && !it.isLoopbackAddress }
                .map { it.hostAddress.substringBeforeLast(".") }
            // Each value returned by the scan is used both as the address and inside the display
            // name.
            Red.escanear(lan.distinct()).forEach { ip ->
                agregar(impresoras, "red", ip, "Impresora de red $ip", null)
            }
        } catch (_: Exception) { }

        // Resolves from the worker thread once all three sources have been tried.
        call.resolve(JSObject().put("impresoras", impresoras))
    }

    /**
     * When nota is null the key is left out entirely rather than stored as null.
     */
    private fun agregar(lista: JSArray, transporte: String, direccion: String, nombre: String, nota: String?) {
        lista.put(
            JSObject().apply {
                put("transporte", transporte)
                put("direccion", direccion)
                put("nombre", nombre)
                if (nota != null) put("nota", nota)
            },
        )
    }

    @PluginMethod
    fun emparejar(call: PluginCall) {
        if (necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "emparejarTrasPermiso")
            return
        }
        emparejarAhora(call)
    }

    @PermissionCallback
    private fun emparejarTrasPermiso(call: PluginCall) = emparejarAhora(call)

    private fun emparejarAhora(call: PluginCall) {
        val respuesta = JSObject()
        try {
            // The boolean from Bluetooth.emparejar is passed through as ok, and the message is the
            // same whether it is true or false. direccion may be null.
            val ok = Bluetooth.emparejar(context, call.getString("direccion"))
            respuesta.put("ok", ok)
            respuesta.put("mensaje", "Acepta el emparejamiento en el sistema")
        } catch (e: Exception) {
            respuesta.put("ok", false)
            respuesta.put("mensaje", Errores.legible(e, "bluetooth", call.getString("direccion")))
        }
        call.resolve(respuesta)
    }

    @PluginMethod
    fun probar(call: PluginCall) {
        // A missing transporte is treated as "red". destino may be null and is passed on
        // unchanged.
        val transporte = call.getString("transporte") ?: "red"
        val destino = call.getString("direccion")

        // Only the two Bluetooth transports need the permission; usb and red go straight to the
        // worker.
        if ((transporte == "bluetooth" || transporte == "ble") && necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "probarTrasPermiso")
            return
        }

        hilos.execute {
            val respuesta = JSObject()
            try {
                // Only "red" uses Red.probar. Every other value, including unknown ones, goes
                // through enviar, so an unknown transport fails with its ErrorTransporte message.
                when (transporte) {
                    "red" -> Red.probar(destino)
                    // ESC/POS "ESC @": inicializa la impresora.
                    else -> enviar(transporte, destino, byteArrayOf(0x1B, 0x40))
                }
                respuesta.put("ok", true)
                respuesta.put("mensaje", if (destino.isNullOrBlank()) "Responde" else "Responde en $destino")
            } catch (e: Exception) {
                respuesta.put("ok", false)
                respuesta.put("mensaje", Errores.legible(e, transporte, destino))
            }
            call.resolve(respuesta)
        }
    }

    @PermissionCallback
    private fun probarTrasPermiso(call: PluginCall) {
        // The state is checked again after the dialog. A denial resolves with ok=false, matching
        // probar's error shape; a grant re-enters probar, which now passes the check.
        if (necesitaPermisoBluetooth()) {
            val respuesta = JSObject()
            respuesta.put("ok", false)
            respuesta.put("mensaje", "Sin permiso de Bluetooth: acéptalo en la app")
            call.resolve(respuesta)
            return
        }
        probar(call)
    }

    @PluginMethod
    fun imprimir(call: PluginCall) {
        val transporte = call.getString("transporte") ?: "red"
        val destino = call.getString("direccion")
        // The bytes arrive as Base64 text. A missing or empty value is rejected before any
        // permission is requested.
        val base64 = call.getString("bytes")
        if (base64.isNullOrEmpty()) {
            call.reject("Sin bytes que imprimir")
            return
        }

        if ((transporte == "bluetooth" || transporte == "ble") && necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "imprimirTrasPermiso")
            return
        }

        hilos.execute {
            try {
                // Invalid Base64 makes decode throw, and the catch below reports it through
                // Errores.legible like a transport error.
                enviar(transporte, destino, Base64.decode(base64, Base64.DEFAULT))
                // Resolves with no data, and only after enviar has returned without throwing.
                call.resolve()
            } catch (e: Exception) {
                call.reject(Errores.legible(e, transporte, destino))
            }
        }
    }

    @PermissionCallback
    private fun imprimirTrasPermiso(call: PluginCall) {
        // Unlike probarTrasPermiso, a denial here rejects the call.
        if (necesitaPermisoBluetooth()) {
            call.reject("Sin permiso de Bluetooth: acéptalo en la app")
            return
        }
        imprimir(call)
    }

    /** Traduce el transporte a la llamada nativa correspondiente. */
    private fun enviar(transporte: String, destino: String?, datos: ByteArray) {
        // Runs only inside jobs on the worker thread, so blocking I/O in these calls does not hold
        // up the plugin method.
        when (transporte) {
            "red" -> Red.enviar(destino, datos)
            "usb" -> {
                val dispositivo = Usb.dispositivo(context, destino)
                if (!Usb.manager(context).hasPermission(dispositivo)) {
                    // The request does not wait for the user's answer. This attempt fails at once;
                    // the answer later arrives as a "permisoUsb" event, and the page must print
                    // again.
                    pedirPermisoUsb(dispositivo)
                    throw ErrorTransporte("Sin permiso USB: acepta el diálogo y vuelve a imprimir")
                }
                Usb.enviar(context, dispositivo, datos)
            }
            "ble" -> Bluetooth.enviarBle(context, destino, datos)
            "bluetooth" -> try {
                Bluetooth.enviarSpp(context, destino, datos)
            } catch (e: Exception) {
                // A missing permission ends the attempt with its own message, without trying BLE.
                if (e is SecurityException) throw ErrorTransporte("Sin permiso de Bluetooth: acéptalo en la app")
                // Si falla el canal clásico se intenta por BLE; si también falla, vale el primer error.
                try {
                    Bluetooth.enviarBle(context, destino, datos)
                } catch (_: Exception) {
                    // Rethrows the classic-channel exception and discards the BLE one.
                    throw e
                }
            }
            else -> throw ErrorTransporte("Transporte no soportado en Android: $transporte")
        }
    }

    private fun pedirPermisoUsb(dispositivo: UsbDevice) {
        // The action must match the IntentFilter registered in load. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every device. It is mutable, and so
        // explicit, so that the system can add the device and the user's answer as extras.
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.ixdalin.impresion.PERMISO_USB").setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The system sends the answer as the PERMISO_USB broadcast, which the receiver registered
        // in load handles.
        Usb.manager(context).requestPermission(dispositivo, intent)
    }

    /** Arranca o detiene el servicio en primer plano de impresión. */
    @PluginMethod
    fun servicio(call: PluginCall) {
        // getBoolean already defaults to false, and the ?: covers a null result. A call without
        // activo therefore stops the service.
        val activo = call.getBoolean("activo", false) ?: false
        val texto = call.getString("texto") ?: "IXDALIN · servidor de impresión"

        // The notification permission is requested only when starting on Android 13 or later;
        // stopping never asks.
        if (activo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notificaciones") != PermissionState.GRANTED
        ) {
            requestPermissionForAlias("notificaciones", call, "servicioTrasPermiso")
            return
        }
        servicioAhora(activo, texto)
        call.resolve()
    }

    @PermissionCallback
    private fun servicioTrasPermiso(call: PluginCall) {
        // Starts or stops whatever the user answered, reading the options again from the saved
        // call.
        servicioAhora(call.getBoolean("activo", false) ?: false, call.getString("texto") ?: "IXDALIN · servidor de impresión")
        call.resolve()
    }

    private fun servicioAhora(activo: Boolean, texto: String) {
        // Both branches target ImpresionService. Stopping sends its DETENER action through
        // startService, so the service itself handles the stop.
        val intent = Intent(context, ImpresionService::class.java)
        if (activo) {
            intent.putExtra("texto", texto)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a service started this way must call startForeground shortly
                // after starting.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } else {
            intent.action = ImpresionService.DETENER
            context.startService(intent)
        }
    }

    /**
     * Set by inmersivo and read by handleOnResume and the focus listener added in load.
     */
    private var inmersivoActivo = false

    /**
     * Oculta o muestra la barra de estado y la de navegación. Con el modo activo, un
     * deslizamiento desde el borde las muestra de forma transitoria.
     */
    @PluginMethod
    fun inmersivo(call: PluginCall) {
        // The flag is stored before posting to the UI thread, so the resume and focus handlers see
        // the latest value even before this block runs.
        inmersivoActivo = call.getBoolean("activo", false) ?: false
        activity.runOnUiThread {
            aplicarInmersivo(inmersivoActivo)
            call.resolve()
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Al volver a primer plano se reaplica el modo inmersivo si estaba activo.
        if (inmersivoActivo) activity.runOnUiThread { aplicarInmersivo(true) }
    }

    private fun aplicarInmersivo(activo: Boolean) {
        val ventana = activity.window
        // When active, content draws behind the system bars; when inactive, the window fits inside
        // them again.
        WindowCompat.setDecorFitsSystemWindows(ventana, !activo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = ventana.attributes
            // SHORT_EDGES lets the window extend into the display cutout; DEFAULT restores normal
            // placement.
            attrs.layoutInDisplayCutoutMode =
                if (activo) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            ventana.attributes = attrs
        }
        // Android R and later use WindowInsetsController. Earlier versions fall back to
        // systemUiVisibility, where IMMERSIVE_STICKY gives the same swipe-to-show-briefly
        // behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val control = ventana.insetsController
            if (activo) {
                // insetsController can be null, and the ?. calls then do nothing.
                control?.hide(WindowInsets.Type.systemBars())
                control?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                control?.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            ventana.decorView.systemUiVisibility = if (activo) {
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    /**
     * Pide a Android que excluya la app de la optimización de batería. Solo se pide una vez,
     * salvo que llegue forzar=true; si ya está excluida no se pide nada.
     */
    @PluginMethod
    fun ignorarBateria(call: PluginCall) {
        val respuesta = JSObject()
        try {
            val energia = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val prefs = context.getSharedPreferences("impresion", Context.MODE_PRIVATE)
            // True only when a request was already made and forzar is not true. For example, with
            // the stored flag true and forzar missing, this returns pedido=false without showing a
            // dialog.
            val yaPedido = prefs.getBoolean("bateria_pedida", false) && call.getBoolean("forzar", false) != true
            if (energia.isIgnoringBatteryOptimizations(context.packageName) || yaPedido) {
                respuesta.put("pedido", false)
                call.resolve(respuesta)
                return
            }
            // The flag is saved before the launch, so a launch that throws still counts as already
            // asked.
            prefs.edit().putBoolean("bateria_pedida", true).apply()
            // Abre el diálogo del sistema para esta app.
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.packageName),
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            respuesta.put("pedido", true)
        } catch (_: Exception) {
            // Any failure, such as the intent not being resolvable, is reported as pedido=false
            // instead of rejecting.
            respuesta.put("pedido", false)
        }
        call.resolve(respuesta)
    }

    /** Mantiene la pantalla encendida mientras la ventana de la app esté visible. */
    @PluginMethod
    fun mantenerDespierto(call: PluginCall) {
        val activo = call.getBoolean("activo", false) ?: false
        activity.runOnUiThread {
            if (activo) {
                // The flag lives on the activity's window, and clearFlags returns the screen to
                // its normal timeout.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            call.resolve()
        }
    }

    /** Registra en el log cada navegación del WebView sin intervenir en ella. */
    override fun shouldOverrideLoad(url: Uri): Boolean? {
        // Logs the full URL of every navigation.
        Log.i("Impresion", "navegación del WebView: $url")
        return null // null = sin objeción: el bridge sigue con la lógica propia de Capacitor.
    }

    /**
     * Called once when the plugin loads; it attaches the focus listener and the USB permission
     * receiver.
     */
    override fun load() {
        // Al recuperar el foco la ventana se reaplica el modo inmersivo si estaba activo.
        bridge.webView.viewTreeObserver.addOnWindowFocusChangeListener { tieneFoco ->
            if (tieneFoco && inmersivoActivo) aplicarInmersivo(true)
        }
        // El permiso USB vuelve por un broadcast que la página recibe como evento.
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // If the extra is missing, dispositivo is null and the event carries an empty
                // direccion.
                val dispositivo = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // A denial or a missing extra both give false.
                val permitido = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
                notifyListeners(
                    "permisoUsb",
                    JSObject()
                        .put("direccion", dispositivo?.let { Usb.direccionDe(it) } ?: "")
                        .put("permitido", permitido),
                )
            }
        }
        // From Android 13 the receiver is registered as not exported, so it receives only
        // broadcasts that target this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receptor,
                IntentFilter("com.ixdalin.impresion.PERMISO_USB"),
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            context.registerReceiver(receptor, IntentFilter("com.ixdalin.impresion.PERMISO_USB"))
        }
        // Kept so that handleOnDestroy can unregister this exact receiver.
        receptorUsb = receptor
    }

    override fun handleOnDestroy() {
        // shutdown stops new jobs from being accepted but does not cancel queued jobs, so a print
        // already queued still finishes.
        receptorUsb?.let { context.unregisterReceiver(it) }
        hilos.shutdown()
    }
}
