/*
 * The two transports a channel can use: NFC or Bluetooth.
 */
package app.device;

public enum TransportType {
    NFC,
    Bluetooth
}
