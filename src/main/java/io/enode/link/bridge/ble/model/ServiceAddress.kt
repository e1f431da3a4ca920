/*
 * Sits between HasAddress and HasCharacteristic and adds the service UUID.
 */
package io.enode.link.bridge.ble.model

/** A message that names a service of a device. */
interface ServiceAddress : HasAddress {
    val serviceUUID: String
}
