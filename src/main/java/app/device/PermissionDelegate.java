/*
 * Permission contract extended by the Bluetooth and Wi-Fi delegates: a user message, a request
 * answered by a Boolean callback, and result handling.
 */
package app.device;

import android.app.Activity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface PermissionDelegate {
    String getPermissionMessage(Activity activity);

    boolean onPermissionResult(String[] permissions, int[] grantResults);

    void requestPermission(Activity activity, Function1<? super Boolean, Unit> callback);
}
