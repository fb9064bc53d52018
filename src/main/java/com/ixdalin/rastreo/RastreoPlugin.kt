/*
 * Capacitor plugin that reports and requests location, background location, notification and
 * battery-optimization permissions. It also starts and stops RastreoService and forwards the
 * service's events to the webview. Nearly every path resolves with the status object from
 * estadoActual, which reads live permission and system state on each call. load puts this
 * instance's listener into RastreoService's shared static slot, and handleOnDestroy clears that
 * slot only if it still holds the same listener. iniciar validates its input and writes a Config
 * to preferences before starting the service; detener deletes the Config before stopping the
 * service.
 */
package com.ixdalin.rastreo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Puente Capacitor <-> RastreoService. Sirve para pedir permisos,
 * encender/apagar el rastreo, informar el estado de todo y reenviar al
 * webview los eventos del servicio.
 */
@CapacitorPlugin(
    name = "Rastreo",
    permissions = [
        Permission(
            alias = "ubicacion",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION]
        ),
        Permission(alias = "segundoPlano", strings = [Manifest.permission.ACCESS_BACKGROUND_LOCATION]),
        Permission(alias = "notificaciones", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class RastreoPlugin : Plugin() {

    /**
     * A "estado" event starts from the full current status, and the event's own keys then
     * overwrite it; other event types carry only their own keys. Null values are stored as
     * JSObject.NULL so the key still reaches JavaScript. The last argument retains "fin" events
     * until a JavaScript listener consumes them.
     */
    private val oyente: (Map<String, Any?>) -> Unit = { evento ->
        val datos = if (evento["tipo"] == "estado") estadoActual() else JSObject()
        for ((llave, valor) in evento) datos.put(llave, valor ?: JSObject.NULL)
        notifyListeners("rastreo", datos, evento["tipo"] == "fin")
    }

    override fun load() {
        RastreoService.oyente = oyente
    }

    override fun handleOnDestroy() {
        // Compares lambda identity, so a listener that another plugin instance registered later is
        // not removed.
        if (RastreoService.oyente == oyente) RastreoService.oyente = null
    }

    private fun concedido(permiso: String) =
        ContextCompat.checkSelfPermission(context, permiso) == PackageManager.PERMISSION_GRANTED

    private fun estadoActual(): JSObject {
        val fina = concedido(Manifest.permission.ACCESS_FINE_LOCATION)
        val aproximada = concedido(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Before Android 10, background location has no separate permission, so it counts as
        // granted.
        val siempre = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || concedido(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val ubicacion = getPermissionState("ubicacion")
        // The first match wins. With only coarse granted, the result is "aproximado" even if
        // background is granted. "sin_pedir" requires that neither location permission is granted
        // and the alias is still PROMPT.
        val permiso = when {
            fina && siempre -> "concedido"
            fina -> "solo_en_uso"
            aproximada -> "aproximado"
            ubicacion == PermissionState.PROMPT -> "sin_pedir"
            else -> "negado"
        }
        val gps = LocationManagerCompat.isLocationEnabled(
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        )
        // True when the app is exempt from battery optimization.
        val bateria = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)
        return JSObject().apply {
            put("permiso", permiso)
            put("gps", gps)
            put("bateriaSinRestriccion", bateria)
            // Antes de Android 13 no hace falta permiso de notificaciones.
            put("notificaciones", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || concedido(Manifest.permission.POST_NOTIFICATIONS))
            put("activo", RastreoService.corriendo)
            // Con el permiso en DENIED ya no se puede volver a preguntar desde la app.
            put("puedePreguntar", ubicacion != PermissionState.DENIED)
        }
    }

    @PluginMethod
    fun estado(call: PluginCall) {
        call.resolve(estadoActual())
    }

    /**
     * Pide un permiso por vez, segun el paso:
     *   en_uso          -> ubicacion mientras se usa la app
     *   siempre         -> ubicacion en segundo plano (Android 10+)
     *   notificaciones  -> permiso de notificaciones (Android 13+)
     *   bateria         -> quedar fuera de la optimizacion de bateria
     * Resuelve con el estado actualizado.
     */
    @PluginMethod
    fun pedirPermiso(call: PluginCall) {
        try {
            // A missing or unknown paso falls to the reject branch.
            when (call.getString("paso")) {
                "en_uso" -> requestPermissionForAlias("ubicacion", call, "trasPermiso")
                "siempre" -> {
                    // Background location is only requested once foreground location is held.
                    // Otherwise, or when background is already granted, the call resolves with the
                    // current status and nothing is requested.
                    val tieneEnUso = concedido(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        concedido(Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && tieneEnUso && !concedido(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        requestPermissionForAlias("segundoPlano", call, "trasPermiso")
                    } else call.resolve(estadoActual())
                }
                "notificaciones" -> {
                    // Below Android 13, or when already granted, the call resolves without
                    // prompting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !concedido(Manifest.permission.POST_NOTIFICATIONS)) {
                        requestPermissionForAlias("notificaciones", call, "trasPermiso")
                    } else call.resolve(estadoActual())
                }
                "bateria" -> {
                    val yaPermitido = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .isIgnoringBatteryOptimizations(context.packageName)
                    // The "trasAjuste" string names the @ActivityCallback method that Capacitor
                    // invokes when the settings screen returns.
                    if (yaPermitido) call.resolve(estadoActual())
                    else startActivityForResult(
                        call,
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:${context.packageName}")
                        ),
                        "trasAjuste"
                    )
                }
                else -> call.reject("paso debe ser en_uso, siempre, notificaciones o bateria")
            }
        } catch (e: Exception) {
            // Any exception thrown while starting a request becomes a rejection, so the call never
            // stays pending.
            call.reject("No se pudo pedir el permiso: ${e.message}")
        }
    }

    /**
     * Resolves with the fresh status whether the user granted or denied. JavaScript reads the
     * outcome from the permiso fields.
     */
    @PermissionCallback
    private fun trasPermiso(call: PluginCall) {
        call.resolve(estadoActual())
    }

    // Al volver de los ajustes de bateria se devuelve el estado actualizado.
    @ActivityCallback
    private fun trasAjuste(call: PluginCall?, resultado: ActivityResult) {
        // When call is null, nothing is resolved.
        call?.resolve(estadoActual())
    }

    @PluginMethod
    fun iniciar(call: PluginCall) {
        val urlIn = call.getString("url")
        val apikey = call.getString("apikey")
        val token = call.getString("token")
        // Blank strings are rejected as well as missing ones. The url is checked separately below.
        if (apikey.isNullOrBlank() || token.isNullOrBlank()) {
            call.reject("Faltan url, apikey o token")
            return
        }
        // Envio.urlValida decides acceptance. It receives a function that reports whether the
        // app's network security policy allows cleartext traffic to a given host.
        if (!Envio.urlValida(urlIn) { host -> NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host) }) {
            call.reject("La url debe ser https")
            return
        }
        // Fine location is required; holding only coarse location rejects with the code
        // "sin_permiso".
        if (!concedido(Manifest.permission.ACCESS_FINE_LOCATION)) {
            call.reject("sin_permiso")
            return
        }
        val defecto = Reglas()
        // JavaScript numbers arrive as doubles. The interval is truncated to Long with a floor of
        // 2000 ms, so 500 becomes 2000 and 3500.7 becomes 3500. A negative distance becomes 0. The
        // accuracy and speed limits are used without bounds.
        val reglas = Reglas(
            intervaloMs = (call.getDouble("intervaloMs") ?: defecto.intervaloMs.toDouble()).toLong().coerceAtLeast(2000),
            distanciaM = (call.getDouble("distanciaM") ?: defecto.distanciaM).coerceAtLeast(0.0),
            precisionMaxM = call.getDouble("precisionMaxM") ?: defecto.precisionMaxM,
            velocidadMaxKmh = call.getDouble("velocidadMaxKmh") ?: defecto.velocidadMaxKmh
        )
        val prefs = Config.prefs(context)
        // Si ya hay un reparto corriendo se conserva su hora de inicio; si no,
        // el inicio es justo ahora.
        val vigente = if (RastreoService.corriendo) Config.leer(prefs) else null
        val config = Config(
            url = urlIn!!,
            apikey = apikey,
            token = token,
            reglas = reglas,
            titulo = call.getString("titulo").let { if (it.isNullOrBlank()) Config.TITULO else it },
            texto = call.getString("texto").let { if (it.isNullOrBlank()) Config.TEXTO else it },
            inicioMs = vigente?.inicioMs ?: System.currentTimeMillis()
        )
        // The Config is written before the service is started.
        config.guardar(prefs)
        try {
            val intent = Intent(context, RastreoService::class.java)
            // From Android 8 on, startForegroundService is used to start the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            call.resolve(JSObject())
        } catch (e: Exception) {
            // Si el servicio no arranco, no se deja la configuracion guardada.
            if (!RastreoService.corriendo) Config.borrar(prefs)
            call.reject("No se pudo iniciar el rastreo: ${e.message}")
        }
    }

    @PluginMethod
    fun detener(call: PluginCall) {
        // The saved Config is removed first, so it is gone even if stopService throws.
        Config.borrar(Config.prefs(context))
        try {
            context.stopService(Intent(context, RastreoService::class.java))
        } catch (_: Exception) {
            // se ignora
        }
        // The flag is cleared here directly, so the estado call that follows reports the service
        // as inactive.
        RastreoService.corriendo = false
        call.resolve(JSObject())
    }

    /**
     * Abre la pantalla de ajustes pedida: la de la app, la de ubicacion o
     * la de optimizacion de bateria. Si no se puede abrir, cae a los ajustes
     * de la app.
     */
    @PluginMethod
    fun abrirAjustes(call: PluginCall) {
        val uri = Uri.parse("package:${context.packageName}")
        // An unknown or missing cual rejects and returns before any intent is launched.
        val destino = when (call.getString("cual")) {
            "app" -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            "ubicacion" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            "bateria" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            else -> {
                call.reject("cual debe ser app, ubicacion o bateria")
                return
            }
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that may not be an
            // activity.
            destino.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(destino)
        } catch (_: Exception) {
            // If the requested screen fails to open, for example a device without the
            // battery-optimization screen, the app-details screen is tried. For "app" this retries
            // the same intent.
            try {
                val plan = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                plan.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(plan)
            } catch (e2: Exception) {
                call.reject("No se pudieron abrir los ajustes: ${e2.message}")
                return
            }
        }
        // Resolves only after one of the screens was launched without an exception.
        call.resolve(JSObject())
    }
}
