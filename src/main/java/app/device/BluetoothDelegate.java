/*
 * Contract for a Bluetooth device link reached from the app's message layer: connect hands over
 * the event channel used to send events back, the request methods return a boolean, and scans
 * report a ScanStatus. Because it extends PermissionDelegate, every implementer also handles the
 * permission request and its result.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;

/**
 * Nearly every query takes the caller's argument map; only getStatus, stopLookFor and
 * stopScan take none.
 */
public interface BluetoothDelegate extends PermissionDelegate {
    void connect(Activity activity, BasicMessageChannel<Object> eventSink);

    String getStatus();

    boolean getTime(HashMap<String, Object> arguments);

    boolean connectCharger(Context context, HashMap<String, Object> arguments);

    boolean sendCommand(HashMap<String, Object> arguments);

    boolean sendHello(HashMap<String, Object> arguments);

    boolean disconnect(HashMap<String, Object> arguments);

    boolean getStructure(HashMap<String, Object> arguments);

    boolean discoverServices(HashMap<String, Object> arguments);

    boolean getState(HashMap<String, Object> arguments);

    boolean getDebug(HashMap<String, Object> arguments);

    boolean stopLookFor();

    boolean stopScan();

    boolean getConfig(HashMap<String, Object> arguments);

    /**
     * Unlike the other calls, the MTU change reports its outcome later through the callback's
     * Boolean rather than a return value.
     */
    void adjustMtu(HashMap<String, Object> arguments, Function1<? super Boolean, Unit> callback);

    /**
     * startScan and startLookFor report a ScanStatus.
     */
    ScanStatus startScan(HashMap<String, Object> arguments);

    ScanStatus startLookFor(HashMap<String, Object> arguments);
}
