/*
 * Android entry activity whose only behaviour is wiring three native plugin classes into the
 * Capacitor web bridge.
 */
package mx.ixdalin.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ixdalin.impresion.ImpresionPlugin;
import com.ixdalin.impresion.RedLocalPlugin;
import com.ixdalin.rastreo.RastreoPlugin;

/**
 * Actividad principal: registra los plugins nativos antes de iniciar el bridge.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ImpresionPlugin.class);
        registerPlugin(RedLocalPlugin.class);
        registerPlugin(RastreoPlugin.class);
        // Must come last: the bridge is built inside this call and only exposes plugins registered
        // beforehand.
        super.onCreate(savedInstanceState);
    }
}
