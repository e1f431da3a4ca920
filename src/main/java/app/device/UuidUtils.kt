/*
 * Names the charger's GATT characteristics by their UUID strings; toUuid parses one for lookups on
 * a BluetoothGatt.
 */
package app.device

import java.util.UUID

/**
 * The charger's GATT characteristics; the README lists their UUIDs.
 */
enum class UuidUtils(val uuid: String) {
    Hello("5a3e0001-9c6b-4d1e-8f2a-7b3c1d0e9f01"),
    Command("5a3e0002-9c6b-4d1e-8f2a-7b3c1d0e9f01"),
    State("5a3e0003-9c6b-4d1e-8f2a-7b3c1d0e9f01"),
    Config("5a3e0004-9c6b-4d1e-8f2a-7b3c1d0e9f01"),
    Structure("5a3e0005-9c6b-4d1e-8f2a-7b3c1d0e9f01"),
    Debug("5a3e0006-9c6b-4d1e-8f2a-7b3c1d0e9f01"),
    Time("5a3e0007-9c6b-4d1e-8f2a-7b3c1d0e9f01");

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string.
     */
    fun toUuid(): UUID = UUID.fromString(uuid)
}
