/*
 * Stacked traits of bridge messages: each level adds one identifier, so a descriptor message also
 * names a characteristic, a service and an address.
 */
package io.enode.link.bridge.ble.model

/** A message that names a device by its address. */
interface HasAddress {
    val address: String
}

/** A message that names a characteristic of a device's service. */
interface HasCharacteristic : ServiceAddress {
    val characteristicUUID: String
}

/** A message that names a descriptor of a characteristic. */
interface HasDescriptor : HasCharacteristic {
    val descriptorUUID: String
}
