/*
 * Holds a charger configuration read from a loosely typed map and serialises it into a binary
 * packet with a leading checksum. fromMap needs all seven numeric entries and returns null when
 * any is missing or not a Number, while the Wi-Fi strings are optional. toPacket writes the body
 * field by field into a ByteBlock, computes crc16 over that body and puts the checksum in front of
 * it.
 */
package app.device

import java.util.HashMap

@OptIn(ExperimentalUnsignedTypes::class)
data class EqualizerConfig(
    val version: UByte,
    val mainFuseAmp: UInt,
    val fuseNumber: UShort,
    val fuseAmp: UInt,
    val masterId: ULong,
    val productCode: UInt,
    val siteId: UInt,
    val wifiSSID: String?,
    val wifiPassword: String?,
) {

    companion object {
        fun fromMap(map: HashMap<String, Any>?): EqualizerConfig? {
            if (map == null) return null
            val version = map["version"] as? Number ?: return null
            val mainFuseAmp = map["mainFuseAmp"] as? Number ?: return null
            val fuseNumber = map["fuseNumber"] as? Number ?: return null
            val fuseAmp = map["fuseAmp"] as? Number ?: return null
            val masterId = map["masterId"] as? Number ?: return null
            val productCode = map["productCode"] as? Number ?: return null
            val siteId = map["siteId"] as? Number ?: return null
            val wifiSSID = map["wifiSSID"] as? String
            val wifiPassword = map["wifiPassword"] as? String
            // Each number is narrowed to the signed type first and then reinterpreted as unsigned,
            // so out-of-range values wrap instead of failing; a version of 300 becomes 44 (300 -
            // 256).
            return EqualizerConfig(
                version.toByte().toUByte(),
                mainFuseAmp.toInt().toUInt(),
                fuseNumber.toShort().toUShort(),
                fuseAmp.toInt().toUInt(),
                masterId.toLong().toULong(),
                productCode.toInt().toUInt(),
                siteId.toInt().toUInt(),
                wifiSSID,
                wifiPassword
            )
        }
    }

    fun toPacket(): ByteBlock {
        // A null SSID or password is packed as an empty string, and fitToLength brings each string
        // to its fixed field width of 32 or 64.
        val wifiSSID = packString(wifiSSID, 32)
        val wifiPassword = packString(wifiPassword, 64)
        val data = ByteBlock()
        // The body starts with a two-byte zero field and the version, followed by eleven zero
        // bytes of padding.
        data.addBlock(0.toShort().asData())
        data.addBlock(version.toByte().asData())
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addBlock(masterId.toLong().asData())
        data.addBlock(productCode.toInt().asData())
        data.addBlock(siteId.toInt().asData())
        data.addBlock(wifiSSID)
        data.addBlock(wifiPassword)
        data.addBlock(mainFuseAmp.toInt().asData())
        data.addBlock(fuseAmp.toInt().asData())
        // The fuse count goes after both amp values, and six zero bytes close the body.
        data.addBlock(fuseNumber.toShort().asData())
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        data.addByte(0)
        // The checksum covers the body only, including its leading zero field, and is not part of
        // the data it checks.
        val crc = data.crc16()
        val returnData = ByteBlock()
        returnData.addBlock(crc.toShort().asData())
        returnData.addBlock(data)
        return returnData
    }

    private fun packString(string: String?, length: Int): ByteBlock {
        return (string ?: "").fitToLength(length)
    }

}
