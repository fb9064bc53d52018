/*
 * Lets a JUnit test act as the page's JavaScript. The constructor starts MainActivity and wraps
 * the bridge's message handler so that every plugin answer is recorded by callback id. llamar
 * posts a call and then pumps loopers through esperar until the first answer arrives. lanzar and
 * escuchar return the live list that later answers keep filling. A call that opens the permission
 * dialog is started with lanzar and answered through responderPermisos.
 */
package mx.ixdalin.app

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Does the page's part in tests: starts MainActivity under Robolectric and calls the plugins
 * through Capacitor's bridge, as the page's JavaScript does, reading what the bridge sends back.
 */
class Pagina {
    /** One answer: the resolved object, or the reject message in [error]. */
    class Respuesta(val datos: JSObject, val error: String?)

    val actividad: ActivityController<MainActivity>
    val bridge: Bridge
    /**
     * Answers are kept per callback id. Each entry is a list because a kept call such as
     * addListener answers many times, and concurrent types are used because answers may be added
     * off the test thread.
     */
    private val respuestas = ConcurrentHashMap<String, MutableList<Respuesta>>()
    private val manejador: MessageHandler
    /**
     * Call ids run "1", "2" and so on, unique within one Pagina.
     */
    private var siguiente = 0
    /**
     * Holds the permission request already answered; it is compared by identity so that
     * responderPermisos waits for a new one.
     */
    private var respondido: Any? = null

    init {
        // The host's WebView: Robolectric has no provider of its own.
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" },
        )
        actividad = Robolectric.buildActivity(MainActivity::class.java).setup()
        bridge = actividad.get().bridge
        // The bridge's own handler class: its postMessage is what the page calls, and every answer
        // passes through sendResponseMessage on its way back to the page.
        manejador = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, exito: PluginResult?, error: PluginResult?) {
                // A missing success result is stored as an empty object, and only the error's
                // message field is kept; the answer still goes on to the WebView through super.
                lista(call.callbackId).add(
                    Respuesta(JSObject(exito?.toString() ?: "{}"), error?.let { JSObject(it.toString()).getString("message") }),
                )
                super.sendResponseMessage(call, exito, error)
            }
        }
    }

    private fun lista(id: String) = respuestas.getOrPut(id) { CopyOnWriteArrayList() }

    private fun enviar(plugin: String, metodo: String, opciones: JSObject): String {
        val id = "${++siguiente}"
        // Registering the id before posting gives lanzar the same list that the answers later
        // fill.
        lista(id)
        manejador.postMessage(
            JSObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", metodo).put("options", opciones).toString(),
        )
        return id
    }

    /** Calls a plugin method and waits for its answer. */
    fun llamar(plugin: String, metodo: String, opciones: JSObject = JSObject()): Respuesta {
        val id = enviar(plugin, metodo, opciones)
        esperar { lista(id).isNotEmpty() }
        // Only the first answer is returned; any later ones stay in the list.
        return lista(id)[0]
    }

    /** Calls a plugin method without waiting; its answers gather in the returned list. */
    fun lanzar(plugin: String, metodo: String, opciones: JSObject = JSObject()): List<Respuesta> =
        lista(enviar(plugin, metodo, opciones))

    /** A kept addListener call: the returned list gathers the event's data. */
    fun escuchar(plugin: String, evento: String): List<Respuesta> =
        lanzar(plugin, "addListener", JSObject().put("eventName", evento))

    /** Answers the permission dialog that a plugin opened, as the user would. */
    fun responderPermisos(conceder: Boolean) {
        val sombra = shadowOf(actividad.get())
        esperar { sombra.lastRequestedPermission.let { it != null && it !== respondido } }
        val pedido = sombra.lastRequestedPermission
        respondido = pedido
        // Granting in the application as well makes later permission checks pass; a denial only
        // reports the result.
        if (conceder) shadowOf(actividad.get().application).grantPermissions(*pedido.requestedPermissions)
        val resultado = if (conceder) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        actividad.get().onRequestPermissionsResult(
            pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size) { resultado },
        )
    }

    /** Runs the main looper and the bridge's plugin thread until [hecho], for 20 s at most. */
    fun esperar(hecho: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (true) {
            // Idles every other looper, such as the bridge's plugin thread, ignoring failures so
            // that one looper that cannot idle doesn't stop the loop.
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach {
                try { shadowOf(it).idle() } catch (_: Exception) {}
            }
            // The main looper runs last, so work posted to it by those loopers runs in the same
            // round.
            shadowOf(Looper.getMainLooper()).idle()
            if (hecho()) return
            check(System.currentTimeMillis() < fin) { "sin respuesta a tiempo" }
            // The short sleep lets threads outside the loopers make progress between rounds.
            Thread.sleep(5)
        }
    }
}
