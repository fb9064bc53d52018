package com.ixdalin.impresion

/** Fallo de un transporte con un mensaje que ya se puede mostrar tal cual. */
class ErrorTransporte(mensaje: String) : Exception(mensaje)
