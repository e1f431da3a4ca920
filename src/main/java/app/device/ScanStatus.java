/*
 * Scan outcomes, each with a lowercase underscore label read through getLabel, such as
 * MissingPermissions giving missing_permissions.
 */
package app.device;

public enum ScanStatus {
    Unknown("unknown"),
    MissingPermissions("missing_permissions"),
    NotEnabled("not_enabled"),
    NotAvailable("not_available"),
    Scanning("scanning");

    private final String label;

    public final String getLabel() {
        return this.label;
    }

    private ScanStatus(String label) {
        this.label = label;
    }
}
