/*
 * Flutter host screen that registers DeviceMessagesPlugin with its engine and owns one NFC reader
 * controller, shared through getNfcReader.
 */
package app.device;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class HostActivity extends FlutterActivity {
    private final NfcReaderModeController nfcReader = new NfcReaderModeController();

    public final NfcReaderModeController getNfcReader() {
        return this.nfcReader;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new DeviceMessagesPlugin());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reader mode is switched off each time the screen leaves the foreground, and onResume
        // turns the adapter back on.
        this.nfcReader.disableReaderMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.nfcReader.enableAdapter(this);
    }
}
