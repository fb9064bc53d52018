/*
 * Checks the tracking rules through their public calls: Filtro's verdict on each reading and its
 * send decision, Envio's JSON body and answer parsing, and Config's storage in SharedPreferences
 * and its expiry. Filtro keeps state between calls, so each step in a test depends on the steps
 * before it.
 */
package com.ixdalin.rastreo

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules tracking rests on: which readings count, when to send, the body, the saved config. */
@RunWith(RobolectricTestRunner::class)
class ReglasRastreoTest {
    /**
     * Fixed longitude and null middle fields leave only latitude, time and precision to vary;
     * 0.0001 degrees of latitude is about 11 m.
     */
    private fun lectura(lat: Double, tiempoMs: Long, precision: Double? = 5.0) = Lectura(lat, -99.0, precision, null, null, tiempoMs)

    @Test
    fun revisarDescartaLoQueNoSirve() {
        val filtro = Filtro()
        assertEquals(Veredicto.INVALIDA, filtro.revisar(lectura(Double.NaN, 0)))
        assertEquals(Veredicto.INVALIDA, filtro.revisar(lectura(91.0, 0)))
        assertEquals(Veredicto.IMPRECISA, filtro.revisar(lectura(19.0, 0, precision = 51.0)))
        assertEquals(Veredicto.ACEPTADA, filtro.revisar(lectura(19.0, 1_000)))
        // Having the same timestamp as the accepted reading makes this one old, even though its
        // position moved.
        assertEquals(Veredicto.VIEJA, filtro.revisar(lectura(19.0001, 1_000)))
        // 10 km in one second: a jump, three times rejected, accepted the fourth.
        repeat(3) { assertEquals(Veredicto.SALTO, filtro.revisar(lectura(19.1, 2_000L + it))) }
        assertEquals(Veredicto.ACEPTADA, filtro.revisar(lectura(19.1, 2_003)))
    }

    @Test
    fun tocaEnviarRespetaPisoIntervaloYDistancia() {
        val filtro = Filtro()
        val quieta = lectura(19.0, 0)
        assertTrue(filtro.tocaEnviar(quieta, 0))
        assertTrue(filtro.libreDelPiso(0))
        // Judging by the checks that follow, an attempt at 10 s holds back sends until 12 s.
        filtro.intento(10_000)
        filtro.enviada(quieta)
        assertFalse(filtro.tocaEnviar(lectura(19.1, 0), 11_999))
        assertFalse(filtro.libreDelPiso(11_999))
        assertTrue(filtro.libreDelPiso(12_000))
        // About 22 m (0.0002 degrees) is too short a move to send; about 33 m is far enough.
        assertFalse(filtro.tocaEnviar(lectura(19.0002, 0), 12_000))
        assertTrue(filtro.tocaEnviar(lectura(19.0003, 0), 12_000))
        // An unmoved reading is sent again by 25 s, on time alone.
        assertTrue(filtro.tocaEnviar(quieta, 25_000))
    }

    @Test
    fun envioArmaElCuerpoYLeeLaRespuesta() {
        // The null precision and the NaN in the next field both become JSON null; the age is (2234
        // − 1000) ms = 1.234 s, sent as 1.2.
        val cuerpo = JSONObject(Envio.cuerpo("t", Lectura(19.0, -99.0, null, Double.NaN, 3.5, 1_000), 2_234))
        assertEquals("t", cuerpo.getString("p_token"))
        assertTrue(cuerpo.isNull("p_precision") && cuerpo.isNull("p_rumbo"))
        assertEquals(3.5, cuerpo.getDouble("p_velocidad"), 0.0)
        assertEquals(1.2, cuerpo.getDouble("p_edad_s"), 0.0)
        assertEquals(0.0, Envio.edadS(lectura(19.0, 5_000), 1_000), 0.0)

        // Only a literal boolean false stops tracking; every other answer in the list below keeps
        // it going.
        assertFalse(Envio.sigueActivo("""{"activo": false}"""))
        listOf(null, "", """{"activo": "false"}""", """{"activo": 0}""", """{"activo": null}""", "no es json")
            .forEach { assertTrue(it, Envio.sigueActivo(it)) }

        val nunca = { _: String -> false }
        assertTrue(Envio.urlValida("HTTPS://ejemplo.mx/r", nunca))
        assertFalse(Envio.urlValida("http://ejemplo.mx/r", nunca))
        assertTrue(Envio.urlValida("http://127.0.0.1:8080/r") { it == "127.0.0.1" })
        listOf(null, "/sin/host", "ftp://ejemplo.mx/r").forEach { assertFalse(Envio.urlValida(it) { true }) }
    }

    @Test
    fun configSeGuardaSeLeeYVence() {
        val prefs = Config.prefs(RuntimeEnvironment.getApplication())
        val config = Config("https://e.mx", "k", "t", Reglas(5_000, 12.5, 40.0, 90.0), "Título", "Texto", 1_000)
        config.guardar(prefs)
        assertEquals(config, Config.leer(prefs))

        prefs.edit().remove("distanciaM").commit()
        // A missing rule falls back to the Reglas default, but a missing token voids the whole
        // config.
        assertEquals(Reglas().distanciaM, Config.leer(prefs)!!.reglas.distanciaM, 0.0)
        prefs.edit().remove("token").commit()
        assertNull(Config.leer(prefs))

        val doceHoras = 12 * 3_600_000L
        // Saved at 1000 ms, the config expires exactly 12 hours later, and a clock earlier than
        // the save also counts as expired.
        assertFalse(config.vencida(1_000 + doceHoras - 1))
        assertTrue(config.vencida(1_000 + doceHoras))
        assertTrue(config.vencida(999))
    }
}
