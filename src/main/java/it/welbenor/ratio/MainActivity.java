package it.welbenor.ratio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Entry activity that hosts the Capacitor bridge and its web page.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra il ponte d'aggiornamento prima che Capacitor avvii la pagina.
        registerPlugin(AggiornamentoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
