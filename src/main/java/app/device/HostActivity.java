package app.device;

public class HostActivity extends io.flutter.embedding.android.c_2 {
    private final NfcReaderModeController pluginHandler = new NfcReaderModeController();

    public final NfcReaderModeController getPluginHandler() {
        return this.pluginHandler;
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
