package app.device;

import events.EventSink;

public interface TransportFactory {
    /**
     * Returns the event sink for the chosen transport, NFC or Bluetooth.
     */
    EventSink<Object> openChannel(TransportType transportType);
}
