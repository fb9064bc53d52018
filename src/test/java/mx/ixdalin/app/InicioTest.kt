/*
 * Starts the app through Pagina and checks two things: the bridge finds the Impresion, RedLocal
 * and Rastreo plugins by name, and every WebView navigation, whether kept or handed off, is logged
 * in order under the Impresion tag.
 */
package mx.ixdalin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The start: MainActivity comes up, its bridge holds the three plugins and sees every navigation. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Test
    fun elBridgeTieneLosPlugins() {
        val bridge = Pagina().bridge
        val nombres = listOf("Impresion", "RedLocal", "Rastreo")
        nombres.forEach { assertNotNull(it, bridge.getPlugin(it)) }
        println("Plugins en el bridge: " + nombres.filter { bridge.getPlugin(it) != null }.joinToString())
    }

    @Test
    fun cadaNavegacionSeRegistraYLaDecideCapacitor() {
        val bridge = Pagina().bridge
        // Capacitor keeps the app's own pages in the WebView and hands others to the system.
        assertFalse(bridge.webViewClient.shouldOverrideUrlLoading(bridge.webView, "https://localhost/pedidos"))
        assertTrue(bridge.webViewClient.shouldOverrideUrlLoading(bridge.webView, "https://ejemplo.mx/menu"))
        // Matching the exact list shows that starting MainActivity logs nothing under this tag
        // besides the two navigations.
        assertEquals(
            listOf("navegación del WebView: https://localhost/pedidos", "navegación del WebView: https://ejemplo.mx/menu"),
            ShadowLog.getLogsForTag("Impresion").map { it.msg },
        )
    }
}
