package com.ixdalin.impresion

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/** Plugin registrado por MainActivity; no expone métodos. */
@CapacitorPlugin(name = "RedLocal")
class RedLocalPlugin : Plugin()
