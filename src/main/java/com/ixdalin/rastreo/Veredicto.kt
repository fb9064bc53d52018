package com.ixdalin.rastreo

/** Lo que Filtro.revisar dice de una lectura. */
enum class Veredicto { ACEPTADA, INVALIDA, IMPRECISA, VIEJA, SALTO }
