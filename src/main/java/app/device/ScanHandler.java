package app.device;

import android.app.Activity;
import io.flutter.plugin.common.BasicMessageChannel;

import java.util.HashMap;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public interface ScanHandler {
    boolean isAvailable(Activity activity);

    void requestEnable(Activity activity, BasicMessageChannel<Object> eventSink);

    /**
     * Start and stop take the same argument map and report through a ParserState callback.
     */
    void startScan(Activity activity, HashMap<String, Object> arguments, Function1<? super ParserState, Unit> callback);

    void stopScan(Activity activity, HashMap<String, Object> arguments, Function1<? super ParserState, Unit> callback);
}
