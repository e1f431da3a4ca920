/*
 * Pairing progress for a device: normal, in progress, failed or rejected.
 */
package app.device;

public enum PairingState {
    Normal,
    Pairing,
    PairingFailed,
    PairingRejected
}
