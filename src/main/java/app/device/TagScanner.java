/*
 * Tag scanning contract: enable hands over the event channel, isAvailable checks support, and
 * startScan takes the argument map and reports a ParserMode by callback.
 */
package app.device;

import android.app.Activity;
import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

import java.util.HashMap;

public interface TagScanner {
    void enable(Activity activity, BasicMessageChannel<Object> eventSink);

    boolean isAvailable(Activity activity);

    void startScan(Activity activity, HashMap<String, Object> arguments, Function1<? super ParserMode, Unit> callback);
}
