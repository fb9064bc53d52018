/*
 * A foreground service tracks location during a delivery and sends the readings to a server.
 * onStartCommand reads the saved Config, promotes the service to the foreground, takes a wake
 * lock, schedules a self-stop and asks Fused for readings, switching to the system GPS if Fused
 * fails. Each reading goes through procesar, which applies Filtro, emits a "posicion" event and
 * keeps the reading as pendiente. intentarEnvio then POSTs that reading on a single background
 * thread, and alTerminarEnvio handles the result back on the main looper. terminar erases the
 * saved config and stops the service, and onDestroy releases the receivers, the wake lock and the
 * executor.
 */
package com.ixdalin.rastreo

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Servicio en primer plano que, mientras dura la entrega, pide la posición
 * cada cuatro segundos, filtra las lecturas y manda las aceptadas al servidor.
 * Se detiene solo a las 12 h, cuando la configuración vence o cuando el
 * servidor contesta activo:false.
 */
class RastreoService : Service() {

    /**
     * corriendo and oyente live in the companion so other components can read them without
     * binding. They are volatile because the main thread writes them and other threads may read
     * them.
     */
    companion object {
        const val TAG = "Rastreo"
        const val CANAL = "rastreo"
        const val ID = 4301
        /** Intervalo pedido al proveedor de ubicación. */
        const val PEDIDO_MS = 4_000L
        /**
         * The provider may deliver faster than PEDIDO_MS, down to this floor, when fixes are
         * available sooner.
         */
        const val PEDIDO_MIN_MS = 2_000L
        /**
         * This value is used for both the connect and the read timeout, so a stalled send holds
         * the network thread for about 20 s at most.
         */
        const val TIEMPO_HTTP_MS = 10_000

        /** ¿Hay un rastreo corriendo? */
        @Volatile
        var corriendo: Boolean = false
            internal set

        /** Quien escuche los eventos del servicio. */
        @Volatile
        var oyente: ((Map<String, Any?>) -> Unit)? = null
    }

    /**
     * Readings, network results and the network callback are all funnelled through this handler,
     * so enVuelo, fallo and pendiente are only touched on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val filtro = Filtro()
    /**
     * A single thread runs sends one after another, and enVuelo further limits them to one at a
     * time.
     */
    private var red: ExecutorService = Executors.newSingleThreadExecutor()

    private var config: Config? = null
    private var cliente: FusedLocationProviderClient? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * escuchando stops pedirLecturas from registering the listeners a second time when
     * onStartCommand runs again.
     */
    private var escuchando = false
    /** envío de red en curso. */
    private var enVuelo = false
    /** el último envío falló: al volver la malla se intenta de una vez, sin
     *  esperar a la siguiente lectura. */
    private var fallo = false
    /**
     * Set in onDestroy and checked by callbacks that can still arrive later, such as the Fused
     * failure listener or a posted send result.
     */
    private var destruido = false

    /**
     * Lecturas de Fused. Cuando Fused no arranca, las del GPS del sistema
     * entran por el mismo camino.
     */
    private val lecturasFused = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            // A batch can hold several locations. Each is filtered on its own, and only the last
            // accepted one stays pendiente.
            for (loc in r.locations) procesar(loc)
        }
    }

    private val lecturasGps = LocationListener { loc -> procesar(loc) }

    /** Avisa a quien escuche que cambió el estado de los proveedores de ubicación. */
    private val alCambiarProveedor = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            emitir(mapOf("tipo" to "estado"))
        }
    }

    override fun onCreate() {
        super.onCreate()
        corriendo = true
        try {
            // If registration fails, tracking still runs, but no "estado" events are emitted when
            // providers change.
            ContextCompat.registerReceiver(
                this, alCambiarProveedor,
                IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        } catch (e: Exception) {
            Log.w(TAG, "sin aviso de proveedor: ${e.message}")
        }
        // onAvailable on this callback is what retries a send that failed while offline.
        try {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(alVolverLaRed)
        } catch (e: Exception) {
            Log.w(TAG, "sin aviso de red: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Config is read from preferences on every start, so a sticky restart with a null intent
        // resumes the same tracking.
        val cfg = Config.leer(Config.prefs(this))
        if (cfg == null || cfg.vencida()) {
            // A service started for the foreground must call startForeground soon after it starts,
            // even when it is about to stop. With no config at all this call is skipped.
            if (cfg != null) enPrimerPlano(cfg)
            terminar("estado")
            return START_NOT_STICKY
        }
        config = cfg
        filtro.reglas = cfg.reglas
        if (!enPrimerPlano(cfg)) {
            // Sin primer plano no se puede rastrear: se termina y no se reinicia.
            terminar("estado")
            return START_NOT_STICKY
        }

        // The wake lock is taken only once. Its timeout makes it release itself even if onDestroy
        // never runs.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // como máximo 12 h, igual que el rastreo
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rutavia:rastreo")
                .also { it.acquire(Config.TOPE_MS) }
        }
        principal.removeCallbacks(alVencer)
        // The delay is the time left before the cap. Example: with TOPE_MS 43_200_000 and inicioMs
        // one hour ago (3_600_000 ms), the delay is 39_600_000. If the cap has already passed, the
        // delay becomes 0. The delay uses the wall clock, so changing the device time moves the
        // cutoff.
        principal.postDelayed(alVencer, (Config.TOPE_MS - (System.currentTimeMillis() - cfg.inicioMs)).coerceAtLeast(0))
        pedirLecturas()
        return START_STICKY
    }

    /**
     * This is removed and posted again on each start, so only one timer is ever pending.
     */
    private val alVencer = Runnable {
        Log.i(TAG, "12 h de rastreo: se detiene solo")
        terminar("estado")
    }

    override fun onDestroy() {
        destruido = true
        corriendo = false
        // Clears alVencer along with any posted send results or events still in the queue.
        principal.removeCallbacksAndMessages(null)
        dejarDeEscuchar()
        try { unregisterReceiver(alCambiarProveedor) } catch (_: Exception) {}
        try {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(alVolverLaRed)
        } catch (_: Exception) {}
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        // This interrupts a send still in flight. Its result is never handled because destruido is
        // already set.
        red.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- lecturas ---------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun pedirLecturas() {
        if (escuchando) return
        escuchando = true
        // High accuracy with no distance threshold and no batching delay means each fix is
        // delivered as soon as it exists.
        val pedido = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, PEDIDO_MS)
            .setMinUpdateIntervalMillis(PEDIDO_MIN_MS)
            .setMinUpdateDistanceMeters(0f)
            .setMaxUpdateDelayMillis(0)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            val c = LocationServices.getFusedLocationProviderClient(this)
            cliente = c
            // Si Fused falla de forma asíncrona, el GPS del sistema toma su lugar.
            c.requestLocationUpdates(pedido, lecturasFused, Looper.getMainLooper())
                .addOnFailureListener { e ->
                    Log.w(TAG, "Fused no disponible (${e.message}): se usa el GPS del sistema")
                    // This listener can fire after onDestroy, when falling back would register a
                    // listener that is never removed.
                    if (!destruido) pedirAlGps()
                }
        } catch (e: SecurityException) {
            // sin permiso de ubicación no hay rastro que mandar
            Log.w(TAG, "sin permiso de ubicación: ${e.message}")
            // A missing permission ends tracking instead of trying the GPS, which would need the
            // same permission.
            terminar("estado")
        } catch (e: Exception) {
            Log.w(TAG, "Fused falló (${e.message}): se usa el GPS del sistema")
            pedirAlGps()
        }
    }

    /** Por donde entra el rastro cuando Fused no tiene la puerta abierta. */
    @SuppressLint("MissingPermission")
    private fun pedirAlGps() {
        try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // The GPS listener uses the same interval and the main looper, so procesar always runs
            // on the main thread.
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, PEDIDO_MS, 0f,
                lecturasGps, Looper.getMainLooper(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "GPS del sistema no disponible: ${e.message}")
            terminar("estado")
        }
    }

    /**
     * Both sources are removed, whichever one was active. Removing a listener that was never
     * registered is harmless, because any exception is swallowed.
     */
    private fun dejarDeEscuchar() {
        escuchando = false
        try { cliente?.removeLocationUpdates(lecturasFused) } catch (_: Exception) {}
        try {
            (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(lecturasGps)
        } catch (_: Exception) {}
    }

    private fun procesar(loc: Location) {
        if (destruido) return
        // Config is null after terminar, so readings that arrive late are dropped.
        val cfg = config ?: return
        if (cfg.vencida()) {
            terminar("estado")
            return
        }
        val lectura = Lectura(
            lat = loc.latitude,
            lng = loc.longitude,
            precision = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
            rumbo = if (loc.hasBearing()) loc.bearing.toDouble() else null,
            velocidad = if (loc.hasSpeed()) loc.speed.toDouble() else null,
            tiempoMs = loc.elapsedRealtimeNanos / 1_000_000,
        )
        // Readings with any other Veredicto are dropped without an event or a send.
        if (filtro.revisar(lectura) != Veredicto.ACEPTADA) return
        emitir(
            mapOf(
                "tipo" to "posicion",
                "lat" to lectura.lat,
                "lng" to lectura.lng,
                "precision" to lectura.precision,
                "rumbo" to lectura.rumbo,
                "velocidad" to lectura.velocidad,
                "edadMs" to (SystemClock.elapsedRealtime() - lectura.tiempoMs).coerceAtLeast(0),
            ),
        )
        // Only the newest accepted reading is kept; an older unsent one is overwritten.
        pendiente = lectura
        intentarEnvio(forzar = false)
    }

    // --- envío ------------------------------------------------------------

    private var pendiente: Lectura? = null

    private fun intentarEnvio(forzar: Boolean) {
        // While a send is in flight, new readings only replace pendiente. They go out on a later
        // call, after a new accepted reading or after the network returns following a failure.
        if (destruido || enVuelo) return
        val cfg = config ?: return
        val p = pendiente ?: return
        val ahora = SystemClock.elapsedRealtime()
        // A forced retry from the network callback asks libreDelPiso instead of tocaEnviar. In
        // either case filtro.intento records the attempt time before the request starts.
        val tocaEnviar = if (forzar) filtro.libreDelPiso(ahora) else filtro.tocaEnviar(p, ahora)
        if (!tocaEnviar) return
        filtro.intento(ahora)
        enVuelo = true
        // cfg and p are captured here, so later changes to config or pendiente do not affect this
        // request.
        red.execute {
            var exito = false
            var activo = true
            try {
                val conn = URL(cfg.url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = TIEMPO_HTTP_MS
                    conn.readTimeout = TIEMPO_HTTP_MS
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    // The key is sent both as an apikey header and as a Bearer token.
                    conn.setRequestProperty("apikey", cfg.apikey)
                    conn.setRequestProperty("Authorization", "Bearer ${cfg.apikey}")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Accept", "application/json")
                    // The body is built from the token, the reading and the current elapsed time
                    // at the moment of sending.
                    val cuerpo = Envio.cuerpo(cfg.token, p, SystemClock.elapsedRealtime())
                        .toByteArray(Charsets.UTF_8)
                    // Declaring the length up front sends the body without chunked encoding.
                    conn.setFixedLengthStreamingMode(cuerpo.size)
                    conn.outputStream.use { it.write(cuerpo) }
                    val codigo = conn.responseCode
                    // Only a 2xx response counts as success. Any other status leaves activo true,
                    // so tracking continues.
                    if (codigo in 200..299) {
                        exito = true
                        val respuesta = conn.inputStream.bufferedReader().use { it.readText() }
                        activo = Envio.sigueActivo(respuesta)
                    } else {
                        Log.w(TAG, "el servidor contestó $codigo")
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Timeouts and I/O errors land here and leave exito false.
                Log.w(TAG, "no se pudo enviar: ${e.javaClass.simpleName}")
            }
            // The result is handed back to the main thread, where the shared state lives.
            principal.post { alTerminarEnvio(p, exito, activo) }
        }
    }

    private fun alTerminarEnvio(p: Lectura, exito: Boolean, activo: Boolean) {
        if (destruido) return
        enVuelo = false
        if (!exito) {
            // fallo marks the reading for an immediate retry when the network comes back.
            fallo = true
            // la lectura se queda pendiente para el próximo intento
            return
        }
        fallo = false
        filtro.enviada(p)
        // If a newer reading replaced pendiente during the send, the newer one is kept for the
        // next attempt.
        if (pendiente == p) pendiente = null
        if (!activo) {
            Log.i(TAG, "el servidor dijo activo:false: fin del rastreo")
            terminar("fin")
        }
    }

    private val alVolverLaRed = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable does not run on the main thread, so the retry is posted to principal.
            principal.post { if (fallo) intentarEnvio(forzar = true) }
        }
    }

    // --- plumbing ---------------------------------------------------------

    private fun enPrimerPlano(cfg: Config): Boolean {
        val notif = notificacion(cfg)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, the service declares that it runs as a location foreground
                // service.
                startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(ID, notif)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground rechazado: ${e.message}")
            // A false result makes onStartCommand terminate with START_NOT_STICKY.
            false
        }
    }

    private fun notificacion(cfg: Config): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once. Later changes to its name or importance here do not
        // reach a channel that already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null) {
            val canal = NotificationChannel(CANAL, "Entrega en curso", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Rutavia comparte tu ubicación con el restaurante mientras entregas"
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                }
            nm.createNotificationChannel(canal)
        }
        val abrir = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
        val alTocar = PendingIntent.getActivity(
            this, 0, abrir, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // ícono propio si existe; si no, el del sistema
        val icono = resources.getIdentifier("ic_stat_ixdalin", "drawable", packageName)
            .takeIf { it != 0 } ?: android.R.drawable.ic_menu_mylocation
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Notification.Builder(this, CANAL)
            else -> Notification.Builder(this)
        }.apply {
            setContentTitle(cfg.titulo)
            setContentText(cfg.texto)
            setSmallIcon(icono)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setContentIntent(alTocar)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later this shows the notification at once instead of letting the system
                // defer it.
                setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }
        }.build()
    }

    private fun terminar(tipo: String) {
        // Erasing the saved config means a sticky restart finds nothing and stops at once.
        Config.borrar(Config.prefs(this))
        config = null
        dejarDeEscuchar()
        corriendo = false
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
        stopSelf()
        // The event is "estado" for local stops and "fin" when the server ended the tracking.
        emitir(mapOf("tipo" to tipo))
    }

    private fun emitir(evento: Map<String, Any?>) {
        // Listeners are always called on the main thread, whichever thread emits.
        if (Looper.myLooper() == Looper.getMainLooper()) oyente?.invoke(evento)
        else principal.post { oyente?.invoke(evento) }
    }
}
