/*
 * Queued request that pairs a service UUID with the callback for its discovery.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep
import java.util.UUID

@Keep
data class ServiceDiscoveryJob(
    val serviceUUID: UUID,
    val callback: ServiceDiscoveryCallback
)
