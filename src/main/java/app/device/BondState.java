/*
 * Bonding states of a device, each keeping a label that matches its constant name.
 */
package app.device;

public enum BondState {
    None("None"),
    Bonded("Bonded"),
    Bonding("Bonding"),
    Unknown("Unknown");

    private final String label;

    private BondState(String label) {
        this.label = label;
    }
}
