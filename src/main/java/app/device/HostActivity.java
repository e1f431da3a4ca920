package app.device;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class HostActivity extends FlutterActivity {
    private final NfcReaderModeController pluginHandler = new NfcReaderModeController();

    public final NfcReaderModeController getPluginHandler() {
        return this.pluginHandler;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new DeviceMessagesPlugin());
    }

    /**
     * Pause disables reader mode and resume enables the adapter, once per lifecycle pass.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.pluginHandler.disableReaderMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.pluginHandler.enableAdapter(this);
    }
}
