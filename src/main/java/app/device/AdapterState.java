/*
 * Readiness of a device adapter, from unknown or absent through disabled and missing permissions
 * to ready for use.
 */
package app.device;

public enum AdapterState {
    Unknown,
    NotAvailable,
    NotEnabled,
    PermissionsMissing,
    Ready
}
