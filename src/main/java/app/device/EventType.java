/*
 * Event kinds sent to the app's message layer, each tied to a fixed lowercase,
 * underscore-separated name returned by getEventName; for example ValueWriteFailed gives
 * value_write_failed.
 */
package app.device;

public enum EventType {
    State("state"),
    Charger("charger"),
    ChargerFound("charger_found"),
    Connected("connected"),
    Disconnected("disconnected"),
    PairingFailed("pairing_failed"),
    ConnectionFailed("connection_failed"),
    ServiceDiscoverySuccessful("service_discovery_successful"),
    ServiceDiscoveryFailed("service_discovery_failed"),
    MtuSuccessful("mtu_successful"),
    MtuFailed("mtu_failed"),
    ValueUpdateFailed("value_update_failed"),
    ValueUpdateSuccessful("value_update_successful"),
    ValueWriteFailed("value_write_failed"),
    ValueWriteSuccessful("value_write_successful"),
    ConfigChanged("config_changed"),
    StateChanged("state_changed"),
    StructureChanged("structure_changed"),
    DebugChanged("debug_changed"),
    TimeChanged("time_changed"),
    HelloChanged("hello_changed");

    /**
     * Wire name for the event; renaming a constant leaves it unchanged, but editing this string
     * changes what is sent.
     */
    private final String eventName;

    private EventType(String eventName) {
        this.eventName = eventName;
    }

    public final String getEventName() {
        return this.eventName;
    }
}
