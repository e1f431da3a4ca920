/*
 * Wi-Fi contract: connect and disconnect take the argument map and report a result enum through a
 * callback, while the current SSID and a map of string keys to signal strengths are returned
 * directly.
 */
package app.device;

import android.content.Context;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.HashMap;

public interface WifiDelegate extends PermissionDelegate {
    void connectWifi(Context context, HashMap<String, Object> arguments, Function1<? super WifiConnectResult, Unit> callback);

    void disconnectWifi(Context context, HashMap<String, Object> arguments, Function1<? super WifiDisconnectResult, Unit> callback);

    String getCurrentSsid(Context context);

    HashMap<String, Integer> getSignalStrengths(Context context);
}
