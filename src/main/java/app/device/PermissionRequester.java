/*
 * Same permission steps as PermissionDelegate under other names: a status message, a
 * callback-based request, and handling of the result arrays.
 */
package app.device;

import android.app.Activity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface PermissionRequester {
    String getStatusMessage(Activity activity);

    boolean onPermissionResult(String[] permissions, int[] grantResults);

    void requestPermissions(Activity activity, Function1<? super Boolean, Unit> callback);
}
