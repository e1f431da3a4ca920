/*
 * Opens the message channel for a given transport, NFC or Bluetooth.
 */
package app.device;

import io.flutter.plugin.common.BasicMessageChannel;

public interface TransportFactory {
    BasicMessageChannel<Object> openChannel(TransportType transportType);
}
