/*
 * Calls the screen and service methods of the Impresion plugin through Pagina and checks their
 * effects on Android: the intents it starts, the window's insets and flags, and the settings
 * screen it opens. Robolectric only records started services, so the test builds ImpresionService
 * itself from the recorded intent and feeds it start commands.
 */
package com.ixdalin.impresion

import android.Manifest
import android.app.Notification
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.InsetsController
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.getcapacitor.JSObject
import mx.ixdalin.app.Pagina
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The print service, the immersive mode, keeping the screen on and the battery request. */
@RunWith(RobolectricTestRunner::class)
class PantallaServicioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pagina = Pagina()
    /**
     * This is a getter, so every read goes to the activity's current window.
     */
    private val ventana get() = pagina.actividad.get().window

    @Test
    fun servicioPideElPermisoArrancaYSeDetiene() {
        val respuesta = pagina.lanzar("Impresion", "servicio", JSObject().put("activo", true).put("texto", "Caja 1 · imprimiendo"))
        // The notification permission is refused, yet the call still answers and a service start
        // is still recorded.
        pagina.responderPermisos(false)
        pagina.esperar { respuesta.isNotEmpty() }
        // Android's part: the service that the plugin asked for is started with that intent.
        val inicio = shadowOf(app).nextStartedService
        val servicio = Robolectric.buildService(ImpresionService::class.java, inicio).create().startCommand(0, 1)
        val notificacion = shadowOf(servicio.get()).lastForegroundNotification
        assertEquals("Caja 1 · imprimiendo", notificacion.extras.getString(Notification.EXTRA_TEXT))

        // Stopping sends another start intent, which the service handles as DETENER: the
        // foreground state is stopped, the notification removed and the service stopped by itself.
        pagina.llamar("Impresion", "servicio", JSObject().put("activo", false))
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(servicio.get()).isForegroundStopped)
        assertTrue(shadowOf(servicio.get()).notificationShouldRemoved)
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
    }

    /**
     * Masks the requested-visible types with the system bars, so 0 means both bars are hidden.
     */
    private fun visibles() = (ventana.insetsController as InsetsController).requestedVisibleTypes and WindowInsets.Type.systemBars()

    @Test
    fun inmersivoOcultaLasBarrasYSeReaplicaAlVolverYAlEnfocar() {
        pagina.llamar("Impresion", "inmersivo", JSObject().put("activo", true))
        assertEquals(0, visibles())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, ventana.insetsController!!.systemBarsBehavior)

        // The bars are shown by hand, and then a resume and a focus regain must each hide them
        // again. esperar { true } lets queued main-thread work run.
        ventana.insetsController!!.show(WindowInsets.Type.systemBars())
        pagina.actividad.pause().resume()
        pagina.esperar { true }
        assertEquals(0, visibles())
        ventana.insetsController!!.show(WindowInsets.Type.systemBars())
        pagina.actividad.windowFocusChanged(false).windowFocusChanged(true)
        pagina.esperar { true }
        assertEquals(0, visibles())

        pagina.llamar("Impresion", "inmersivo", JSObject().put("activo", false))
        assertEquals(WindowInsets.Type.systemBars(), visibles())
    }

    @Test
    fun mantenerDespiertoPoneYQuitaLaBandera() {
        pagina.llamar("Impresion", "mantenerDespierto", JSObject().put("activo", true))
        assertTrue(ventana.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        pagina.llamar("Impresion", "mantenerDespierto", JSObject().put("activo", false))
        assertEquals(0, ventana.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun ignorarBateriaPideUnaVezSalvoForzar() {
        val pedido = { opciones: JSObject -> pagina.llamar("Impresion", "ignorarBateria", opciones).datos.getBool("pedido") }
        // The first request opens the battery settings screen for this package.
        assertEquals(true, pedido(JSObject()))
        val abierto = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierto.action)
        assertEquals("package:${app.packageName}", abierto.dataString)

        // A second plain request neither asks nor opens anything, while forzar asks again.
        assertEquals(false, pedido(JSObject()))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, pedido(JSObject().put("forzar", true)))

        // Once the app already ignores battery optimizations, even forzar asks for nothing.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(false, pedido(JSObject().put("forzar", true)))
    }
}
