package mx.ixdalin.app

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity comes up and its bridge holds the three plugins. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Test
    fun elBridgeTieneLosPlugins() {
        val bridge = Pagina().bridge
        val nombres = listOf("Impresion", "RedLocal", "Rastreo")
        nombres.forEach { assertNotNull(it, bridge.getPlugin(it)) }
        println("Plugins en el bridge: " + nombres.filter { bridge.getPlugin(it) != null }.joinToString())
    }
}
