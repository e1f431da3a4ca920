package ue

import io.enode.link.bridge.ble.model.HasAddress

/** A message that names a service of a device. */
interface ServiceAddress : HasAddress {
    val serviceUUID: String
}
