/*
 * Exercises the Rastreo plugin and RastreoService through Pagina against ServidorRastreo, a local
 * HTTP server that knows one key and one token and records the positions it receives. The plugin
 * checks its input, saves a Config and asks Android to start the service. The tests build that
 * service from the recorded intent, feed it GPS fixes through the LocationManager shadow, and
 * watch both the server and the "rastreo" events. The Config in shared preferences is what
 * persists between service starts, and both detener and the end of tracking clear it.
 */
package com.ixdalin.rastreo

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import com.getcapacitor.JSObject
import mx.ixdalin.app.Pagina
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import stubs.ServidorRastreo
import java.net.ServerSocket
import java.time.Duration

/** Delivery tracking through the bridge, against the stand-in tracking server. */
@RunWith(RobolectricTestRunner::class)
class RastreoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ubicacion = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Port 0 makes the server listen on a port the system picks, and "clave" and "pedido-42" match
     * what entrega sends.
     */
    private val servidor = ServidorRastreo(0, "clave", "pedido-42")
    private val pagina = Pagina()

    @After
    fun cerrar() = servidor.close()

    private fun conceder(vararg permisos: String) = shadowOf(app).grantPermissions(*permisos)

    private fun estado() = pagina.llamar("Rastreo", "estado").datos

    private fun iniciar(opciones: JSObject) = pagina.llamar("Rastreo", "iniciar", opciones)

    /**
     * This is a plain-http loopback url, which iniciar accepts only while cleartext traffic is
     * permitted.
     */
    private fun entrega() = JSObject().put("url", "http://127.0.0.1:${servidor.puerto()}/rpc/posicion")
        .put("apikey", "clave").put("token", "pedido-42").put("titulo", "Pedido 42").put("texto", "En camino")

    /** Android's part: the service that the plugin asked for is started with that intent. */
    private fun arrancarServicio(): ServiceController<RastreoService> {
        // Checks that the recorded intent targets RastreoService, then creates the service and
        // delivers that intent as start 1.
        val intent = shadowOf(app).nextStartedService
        assertEquals(RastreoService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(RastreoService::class.java, intent).create().startCommand(0, 1)
    }

    private fun leer(lat: Double, precision: Float) {
        // Advancing the main looper 5 s first spaces consecutive readings in time and runs any
        // pending main-thread work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shadowOf(ubicacion).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = -99.13
                accuracy = precision
                // Both wall-clock and elapsed time are set to now, so the fix counts as current
                // when it is judged.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    @Test
    fun estadoSigueLosPermisos() {
        // The permission levels climb from none, to coarse only, to fine while in use, and then to
        // background as well.
        assertEquals("sin_pedir", estado().getString("permiso"))
        conceder(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("aproximado", estado().getString("permiso"))
        conceder(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("solo_en_uso", estado().getString("permiso"))
        conceder(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Location services turned off show up as gps false, while the permission stays concedido.
        shadowOf(ubicacion).setLocationEnabled(false)
        val datos = estado()
        assertEquals("concedido", datos.getString("permiso"))
        assertEquals(false, datos.getBool("gps"))
        assertEquals(true, datos.getBool("notificaciones"))
        assertEquals(false, datos.getBool("bateriaSinRestriccion"))
        assertEquals(false, datos.getBool("activo"))
        assertEquals(true, datos.getBool("puedePreguntar"))
    }

    @Test
    fun pedirPermisoPorPasos() {
        val enUso = pagina.lanzar("Rastreo", "pedirPermiso", JSObject().put("paso", "en_uso"))
        pagina.responderPermisos(true)
        pagina.esperar { enUso.isNotEmpty() }
        assertEquals("solo_en_uso", enUso[0].datos.getString("permiso"))

        val bateria = pagina.lanzar("Rastreo", "pedirPermiso", JSObject().put("paso", "bateria"))
        val sombra = shadowOf(pagina.actividad.get())
        // The battery step opens settings for a result. The test waits for that, answers
        // RESULT_OK, and only then gets the resolved call.
        pagina.esperar { sombra.peekNextStartedActivityForResult() != null }
        val abierta = sombra.nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierta.intent.action)
        sombra.receiveResult(abierta.intent, Activity.RESULT_OK, Intent())
        pagina.esperar { bateria.isNotEmpty() }
        assertEquals("solo_en_uso", bateria[0].datos.getString("permiso"))

        assertEquals(
            "paso debe ser en_uso, siempre, notificaciones o bateria",
            pagina.llamar("Rastreo", "pedirPermiso", JSObject().put("paso", "x")).error,
        )
    }

    @Test
    fun siempreSinUbicacionNoPregunta() {
        // Asking for background access before any location permission resolves at once and
        // requests nothing.
        assertEquals("sin_pedir", pagina.llamar("Rastreo", "pedirPermiso", JSObject().put("paso", "siempre")).datos.getString("permiso"))
        assertNull(shadowOf(pagina.actividad.get()).lastRequestedPermission)
    }

    @Test
    fun iniciarRevisaLaEntrada() {
        assertEquals("Faltan url, apikey o token", iniciar(entrega().put("token", "")).error)
        // NetworkSecurityPolicy is process-wide, so it is restored in finally for the other tests
        // that use http.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false)
        try {
            assertEquals("La url debe ser https", iniciar(entrega()).error)
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true)
        }
        // With valid input but no location permission, iniciar fails and starts no service.
        assertEquals("sin_permiso", iniciar(entrega()).error)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun rastreaEnviaYTerminaCuandoElServidorCierra() {
        conceder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val eventos = pagina.escuchar("Rastreo", "rastreo")
        assertEquals(null, iniciar(entrega()).error)
        // iniciar saves the Config itself, before the service is created.
        assertNotNull(Config.leer(Config.prefs(app)))
        val servicio = arrancarServicio()
        val notificacion = shadowOf(servicio.get()).lastForegroundNotification
        assertEquals("Pedido 42", notificacion.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("En camino", notificacion.extras.getString(Notification.EXTRA_TEXT))
        // No Play services here: the service falls back to the system GPS.
        pagina.esperar { shadowOf(ubicacion).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }

        // This 8 m reading is the first one sent.
        leer(19.4300, 8f)
        pagina.esperar { servidor.posiciones("pedido-42").size == 1 }
        // This 500 m reading is never shown, as the check on 19.4309 below confirms.
        leer(19.4309, 500f)
        // A reading taken while a send is under way only waits, so readings go on, 100 m and 5 s
        // apart, until the next one has reached the server.
        var lat = 19.4309
        // Each poll that is not yet done feeds another 10 m fix 0.0009° further north, about 100
        // m: first 19.4318, then 19.4327, and so on.
        val seguir = { hecho: () -> Boolean -> pagina.esperar { hecho().also { if (!it) leer(0.0009 + lat, 10f).also { lat += 0.0009 } } } }
        seguir { servidor.posiciones("pedido-42").size == 2 }
        val mostradas = eventos.map { it.datos }.filter { it.getString("tipo") == "posicion" }
        assertEquals(8.0, mostradas[0].getDouble("precision"), 0.01)
        val posiciones = mostradas.map { it.getDouble("lat") }
        assertEquals(19.4300, posiciones[0], 1e-9)
        assertFalse(posiciones.any { Math.abs(it - 19.4309) < 1e-9 })
        // The second position the server stored must also be one that was shown.
        assertTrue(posiciones.contains(JSONObject(servidor.posiciones("pedido-42")[1]).getDouble("p_lat")))
        assertEquals(true, estado().getBool("activo"))

        // Once the server closes the token, further readings lead to a "fin" event, the service
        // stopping itself and the Config being cleared.
        servidor.cerrar("pedido-42")
        seguir { eventos.any { it.datos.getString("tipo") == "fin" } }
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        assertNull(Config.leer(Config.prefs(app)))
        assertEquals(false, estado().getBool("activo"))
    }

    @Test
    fun unEnvioFallidoSeReintentaAlVolverLaRed() {
        conceder(Manifest.permission.ACCESS_FINE_LOCATION)
        // This port is freed right away, so the first send is refused and logged.
        val puerto = ServerSocket(0).use { it.localPort }
        iniciar(entrega().put("url", "http://127.0.0.1:$puerto/rpc/posicion"))
        arrancarServicio()
        pagina.esperar { shadowOf(ubicacion).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
        leer(19.4300, 8f)
        pagina.esperar { ShadowLog.getLogsForTag("Rastreo").any { it.msg.startsWith("no se pudo enviar") } }

        // A server now listens on that port. Each poll moves time on by 2 s and reports the
        // network as available to every registered callback, until the retried position arrives.
        ServidorRastreo(puerto, "clave", "pedido-42").use { arriba ->
            val red = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            pagina.esperar {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                red.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
                arriba.posiciones("pedido-42").size == 1
            }
        }
    }

    @Test
    fun conDoceHorasSeDetieneAlArrancar() {
        conceder(Manifest.permission.ACCESS_FINE_LOCATION)
        // This Config's start time is 13 × 3,600,000 ms, that is 13 hours, in the past.
        Config("https://x.mx", "clave", "pedido-42", Reglas(), "t", "x", System.currentTimeMillis() - 13 * 3_600_000L)
            .guardar(Config.prefs(app))
        // The service is built with no intent, and the stale Config alone makes it stop itself and
        // clear that Config.
        val servicio = Robolectric.buildService(RastreoService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        assertNull(Config.leer(Config.prefs(app)))
        assertFalse(RastreoService.corriendo)
    }

    @Test
    fun detenerParaYOlvida() {
        conceder(Manifest.permission.ACCESS_FINE_LOCATION)
        iniciar(entrega())
        arrancarServicio()
        assertEquals(true, estado().getBool("activo"))
        pagina.llamar("Rastreo", "detener")
        // detener asks Android to stop RastreoService and forgets the Config at once.
        assertEquals(RastreoService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(Config.leer(Config.prefs(app)))
        assertEquals(false, estado().getBool("activo"))
    }

    @Test
    fun abrirAjustesAbreLaPantallaPedida() {
        val abrir = { cual: String ->
            pagina.llamar("Rastreo", "abrirAjustes", JSObject().put("cual", cual))
            shadowOf(app).nextStartedActivity
        }
        // This local app is the started intent, not the application field above.
        val app = abrir("app")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.action)
        assertEquals("package:mx.ixdalin.app", app.dataString)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, abrir("ubicacion").action)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, abrir("bateria").action)
        assertEquals("cual debe ser app, ubicacion o bateria", pagina.llamar("Rastreo", "abrirAjustes", JSObject().put("cual", "x")).error)
    }
}
