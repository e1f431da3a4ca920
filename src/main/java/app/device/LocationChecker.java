/*
 * Checks whether a location service is available and starts a scan whose Reference result comes
 * back through the callback.
 */
package app.device;

import android.app.Activity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;

public interface LocationChecker {
    boolean isAvailable(Activity activity);

    void requestScan(Activity activity, HashMap<String, Object> arguments, Function1<? super Reference, Unit> callback);
}
