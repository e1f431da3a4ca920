/*
 * Wi-Fi disconnect outcomes with fixed snake_case strings from toWireString; unlike the connect
 * result there is no failure value, only missing SSID, unsupported platform or disconnected.
 */
package app.device;

import kotlin.NoWhenBranchMatchedException;

public enum WifiDisconnectResult {
    SsidMissing,
    PlatformNotSupported,
    Disconnected;

    public final String toWireString() {
        switch (this) {
            case SsidMissing:
                return "ssid_missing";
            case PlatformNotSupported:
                return "platform_not_supported";
            case Disconnected:
                return "disconnected";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
