/*
 * Wi-Fi connect outcomes with fixed snake_case strings from toWireString; the missing-SSID and
 * unsupported-platform strings match those of WifiDisconnectResult.
 */
package app.device;

import kotlin.NoWhenBranchMatchedException;

public enum WifiConnectResult {
    SsidMissing,
    PlatformNotSupported,
    Connected,
    Failed;

    public final String toWireString() {
        switch (this) {
            case SsidMissing:
                return "ssid_missing";
            case PlatformNotSupported:
                return "platform_not_supported";
            case Connected:
                return "connected";
            case Failed:
                return "failed";
            // Reached only if a constant is added without a case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
