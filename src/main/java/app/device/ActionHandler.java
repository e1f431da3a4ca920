/*
 * Contract for acting on a request: one method receives the current activity and a map of named
 * argument values.
 */
package app.device;

import android.app.Activity;

import java.util.HashMap;

public interface ActionHandler {
    void handleAction(Activity activity, HashMap<String, Object> arguments);
}
