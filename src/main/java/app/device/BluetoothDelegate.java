package app.device;

import android.app.Activity;
import android.content.Context;
import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;

/**
 * Nearly every query takes the caller's argument map; only getName, isScanning and
 * isServiceRunning take none.
 */
public interface BluetoothDelegate extends PermissionDelegate {
    void connect(Activity activity, BasicMessageChannel<Object> eventSink);

    String getName();

    boolean hasPermission(HashMap<String, Object> arguments);

    boolean initialize(Context context, HashMap<String, Object> arguments);

    boolean isBonded(HashMap<String, Object> arguments);

    boolean isBonding(HashMap<String, Object> arguments);

    boolean isConfigured(HashMap<String, Object> arguments);

    boolean isEnabled(HashMap<String, Object> arguments);

    boolean isEnabledFor(HashMap<String, Object> arguments);

    boolean isPaired(HashMap<String, Object> arguments);

    boolean isReady(HashMap<String, Object> arguments);

    boolean isScanning();

    boolean isServiceRunning();

    boolean isSupported(HashMap<String, Object> arguments);

    void processData(HashMap<String, Object> arguments, Function1<? super Boolean, Unit> callback);

    /**
     * readResult and writeResult report a ScanStatus rather than a read or write outcome.
     */
    ScanStatus readResult(HashMap<String, Object> arguments);

    ScanStatus writeResult(HashMap<String, Object> arguments);
}
