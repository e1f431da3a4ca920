/*
 * Queued characteristic write holding the payload, its callback and two attempt counts.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep

@Keep
data class WriteCharacteristicJob(
    val callback: WriteCallback,
    val data: ByteArray,
    val valueAttempts: Int,
    val writeAttempts: Int
)
