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
     * Write and read take the same argument map and report through a ParserState callback.
     */
    void writeConfig(Activity activity, HashMap<String, Object> arguments, Function1<? super ParserState, Unit> callback);

    void readConfig(Activity activity, HashMap<String, Object> arguments, Function1<? super ParserState, Unit> callback);
}
