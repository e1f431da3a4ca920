/*
 * Holds a backplate's settings and converts them to and from a binary payload, a string-keyed map,
 * and parsed field data. encode picks a full or Wi-Fi-only payload by BackplateType. The full
 * payload writes each text field into a fixed-width slot, writes each fuse value twice (as a byte
 * and as a short), and repeats the phone and name texts in a 160-byte extra block. fromFields
 * reverses this, keeping the longer text and the larger fuse value of each pair. create and
 * fromMap build instances from a site key and tag, or from map data.
 */
package app.device

import java.util.HashMap

data class BackplateConfig(
    val version: UInt,
    var masterId: ULong,
    val siteFuse: UShort,
    val fuseNumber: UShort,
    val chargerNumber: UShort,
    val chargerFuse: UShort,
    val siteKey: String?,
    val installerPhone: String?,
    val ownerPhone: String?,
    val streetName: String?,
    val streetNumber: String?,
    val postCode: String?,
    val area: String?,
    val country: String?,
    val ownerName: String?,
    val installerName: String?,
    val wifiSSID: String?,
    private val wifiPassword: String?,
)
{
    /**
     * Declared outside the constructor, so it is not part of equals, hashCode, copy or the
     * component functions; create assigns it after construction.
     */
    var tagId: String? = null

    /**
     * Trims the text, treating null as empty, and cuts it to at most maxLength characters when a
     * limit is given. The result has no fixed width, so the extra text block pads afterwards. The
     * limit counts characters, not encoded bytes. A negative limit yields an empty string, because
     * 0 until a negative number is an empty range.
     */
    private fun encodeTruncated(s: String?, maxLength: Int? = null): ByteBlock
    {
        val value = (s ?: "").trim()
        if(maxLength == null || value.length <= maxLength)
        {
            return value.asData()
        }

        return value.slice(0 until maxLength).asData()
    }

    /**
     * Trims the text, treating null as empty, and passes it to fitToLength with the slot width;
     * each width used in buildFullPayload must equal the width fromFields slices for the same
     * field.
     */
    private fun encodeField(s: String?, maxLength: Int): ByteBlock
    {
        val value = (s ?: "").trim()
        return value.fitToLength(maxLength)
    }

    fun encode(type: BackplateType): ByteBlock
    {
        // Full and Wipe produce the same payload; Wifi sends only the SSID and password, with the
        // same widths as the end of the full payload.
        return when(type)
        {
            BackplateType.Full,
            BackplateType.Wipe -> buildFullPayload()
            BackplateType.Wifi -> buildWifiPayload()
        }
    }

    private fun buildFullPayload(): ByteBlock
    {
        // The extra block starts empty and is grown to 160 bytes below; nothing is written into
        // fuseConfig or footer, so they are appended as constructed.
        val extraTextFiller = ByteBlock(0)
        val fuseConfig = ByteBlock(8)
        val footer = ByteBlock(4)

        // chunk: phone numbers, installer name and owner name, padded to 160 bytes
        extraTextFiller.apply {
            addBlock(encodeTruncated(installerPhone))
            addBlock(encodeTruncated(ownerPhone))
            addBlock(encodeTruncated(installerName))

            // Reserves two bytes below 160 after the first three segments; for example, if those
            // take 100 bytes, the owner name is cut to 58 characters. Above 158 bytes the budget
            // turns negative and the name is empty.
            val ownerNameBudget = 160 - size() - 2
            addBlock(encodeTruncated(ownerName, ownerNameBudget))

            // Pads with zero bytes up to 160; a block already longer than 160 is left unchanged.
            while(size() < 160)
            {
                addByte(0.toByte())
            }
        }

        // chunk: main chunk including all fuses, site id, and most text fields
        return ByteBlock().apply {
            addBlock(version.toInt().asData())
            addBlock(masterId.toLong().asData())

            // One-byte copies of the fuse values; toByte keeps only the low 8 bits, so 300 becomes
            // 44.
            addBlock(siteFuse.toByte().asData())
            addBlock(fuseNumber.toByte().asData())
            addBlock(chargerNumber.toByte().asData())
            addBlock(chargerFuse.toByte().asData())

            // Fixed-width slots with widths 12, 12, 52, 12, 8, 20, 20, 32 and 32, which match the
            // slices in fromFields.
            addBlock(encodeField(installerPhone, 12))
            addBlock(encodeField(ownerPhone, 12))
            addBlock(fuseConfig)

            addBlock(encodeField(streetName, 52))
            addBlock(encodeField(streetNumber, 12))
            addBlock(encodeField(postCode, 8))
            addBlock(encodeField(area, 20))
            addBlock(encodeField(country, 20))
            addBlock(encodeField(ownerName, 32))
            addBlock(encodeField(installerName, 32))

            // The extra block repeats the phone and name texts without the 12- and 32-character
            // slot limits, so fromFields can recover longer values.
            addBlock(extraTextFiller)
            addBlock(encodeField(wifiSSID, 32))
            addBlock(encodeField(wifiPassword, 64))

            addBlock(parseSiteId(siteKey).asData())

            // Two-byte copies in the order site fuse, charger fuse, fuse number, charger number;
            // fromFields reads them at offsets 0, 2, 4 and 6 of fuseConfigNew in this order.
            addBlock(siteFuse.toShort().asData())
            addBlock(chargerFuse.toShort().asData())
            addBlock(fuseNumber.toShort().asData())
            addBlock(chargerNumber.toShort().asData())

            addBlock(footer)
        }
    }

    private fun buildWifiPayload(): ByteBlock
    {
        return ByteBlock().apply {
            addBlock(encodeField(wifiSSID, 32))
            addBlock(encodeField(wifiPassword, 64))
        }
    }

    fun toMap(): HashMap<String, Any>
    {
        // Numeric fields are stored as decimal strings. Nullable text and tagId are added only
        // when non-null, so an absent key means null.
        val map = HashMap<String, Any>()
        tagId?.let { map["tagId"] = it }
        map["version"] = version.toString()
        map["masterId"] = masterId.toString()
        map["siteFuse"] = siteFuse.toString()
        map["fuseNumber"] = fuseNumber.toString()
        map["chargerNumber"] = chargerNumber.toString()
        map["chargerFuse"] = chargerFuse.toString()
        siteKey?.let { map["siteKey"] = it }
        installerPhone?.let { map["installerPhone"] = it }
        ownerPhone?.let { map["ownerPhone"] = it }
        streetName?.let { map["streetName"] = it }
        streetNumber?.let { map["streetNumber"] = it }
        postCode?.let { map["postCode"] = it }
        area?.let { map["area"] = it }
        country?.let { map["country"] = it }
        ownerName?.let { map["ownerName"] = it }
        installerName?.let { map["installerName"] = it }
        wifiSSID?.let { map["wifiSSID"] = it }
        wifiPassword?.let { map["wifiPassword"] = it }
        return map
    }

    override fun toString(): String
    {
        // Lists every constructor field, including the private wifiPassword; tagId is not
        // included.
        return "BackplateConfig(" +
                "version=${version.toUInt()}, " +
                "masterId=${masterId.toULong()}, " +
                "siteFuse=${siteFuse.toUShort()}, " +
                "fuseNumber=${fuseNumber.toUShort()}, " +
                "chargerNumber=${chargerNumber.toUShort()}, " +
                "chargerFuse=${chargerFuse.toUShort()}, " +
                "siteKey=$siteKey, " +
                "installerPhone=$installerPhone, " +
                "ownerPhone=$ownerPhone, " +
                "streetName=$streetName, " +
                "streetNumber=$streetNumber, " +
                "postCode=$postCode, " +
                "area=$area, " +
                "country=$country, " +
                "ownerName=$ownerName, " +
                "installerName=$installerName, " +
                "wifiSSID=$wifiSSID, " +
                "wifiPassword=$wifiPassword" +
            ")"
    }

    companion object
    {
        fun create(siteKey: String?, tagId: String?): BackplateConfig
        {
            // Every numeric field is zero and every text field except siteKey is null.
            val config = BackplateConfig(
                version = 0u,
                masterId = 0u,
                siteFuse = 0u,
                fuseNumber = 0u,
                chargerNumber = 0u,
                chargerFuse = 0u,
                siteKey = siteKey,
                installerPhone = null,
                ownerPhone = null,
                streetName = null,
                streetNumber = null,
                postCode = null,
                area = null,
                country = null,
                ownerName = null,
                installerName = null,
                wifiSSID = null,
                wifiPassword = null
            )
            config.tagId = tagId

            return config
        }

        fun fromMap(data: HashMap<String, Any?>?): BackplateConfig?
        {
            // Returns null if the map is null, or if any of the five numeric keys or siteKey is
            // missing or of the wrong type. Only masterId falls back, to 0. Absent or non-string
            // text fields become null.
            if(data == null) { return null }
            val version = data["version"] as? Number ?: return null
            val siteFuse = data["siteFuse"] as? Number ?: return null
            val fuseNumber = data["fuseNumber"] as? Number ?: return null
            val chargerNumber = data["chargerNumber"] as? Number ?: return null
            val chargerFuse = data["chargerFuse"] as? Number ?: return null
            val siteKey = data["siteKey"] as? String ?: return null
            val masterId = data["masterId"] as? Number ?: 0

            // Narrowing goes through signed types, so values wrap: a fuse of 70000 becomes 4464,
            // and a version of -1 becomes 4294967295.
            return BackplateConfig(
                version = version.toInt().toUInt(),
                masterId = masterId.toLong().toULong(),
                siteFuse = siteFuse.toShort().toUShort(),
                fuseNumber = fuseNumber.toShort().toUShort(),
                chargerNumber = chargerNumber.toShort().toUShort(),
                chargerFuse = chargerFuse.toShort().toUShort(),
                siteKey = siteKey,
                installerPhone = data["installerPhone"] as? String,
                ownerPhone = data["ownerPhone"] as? String,
                streetName = data["streetName"] as? String,
                streetNumber = data["streetNumber"] as? String,
                postCode = data["postCode"] as? String,
                area = data["area"] as? String,
                country = data["country"] as? String,
                ownerName = data["ownerName"] as? String,
                installerName = data["installerName"] as? String,
                wifiSSID = data["wifiSSID"] as? String,
                wifiPassword = data["wifiPassword"] as? String,
            )
        }

        internal fun fromFields(fields: BackplateConfigFieldData): BackplateConfig
        {
            // Shared across readSegment calls, so the four segments must be read in their written
            // order: installer phone, owner phone, installer name, owner name.
            var segmentOffset = 0

            // reads the next zero-terminated segment of the extra text block
            fun readSegment(): ByteBlock
            {
                // Returns an empty block when there is no overflow data or the offset has passed
                // its end, so every later segment also comes back empty.
                val block = fields.overflowBackup?.takeIf { segmentOffset < it.size() } ?: return ByteBlock(0)
                val segment = ByteBlock()
                // Walks the bytes from segmentOffset onward and stops at the first zero.
                for(byte in block.getBytes().filterIndexed { index, _ -> index >= segmentOffset })
                {
                    if(byte == 0.toByte())
                    {
                        // The terminator stays in the segment, so adding its size to segmentOffset
                        // skips past it; a segment that runs to the end without a zero advances
                        // only by its own bytes.
                        segment.addByte(0.toByte())
                        break
                    }
                    segment.addByte(byte)
                }
                segmentOffset += segment.size()
                return segment
            }

            val version = fields.version?.readInt() ?: 0u
            val masterId = fields.masterId?.readLong() ?: 0uL

            // One-byte fuse values at offsets 0 to 3 of fuseConfig, later compared with their
            // two-byte copies.
            val siteFuse = fields.slice(fields.fuseConfig, 1).readByte().toUShort()
            val fuseNumber = fields.slice(fields.fuseConfig, 1, 1).readByte().toUShort()
            val chargerNumber = fields.slice(fields.fuseConfig, 1, 2).readByte().toUShort()
            val chargerFuse = fields.slice(fields.fuseConfig, 1, 3).readByte().toUShort()

            val installerPhone = fields.slice(fields.installerPhone, 12).asString()
            val ownerPhone = fields.slice(fields.ownerPhone, 12).asString()

            val streetName = fields.slice(fields.streetName, 52).asString()
            val streetNumber = fields.slice(fields.streetNumber, 12).asString()
            val postCode = fields.slice(fields.postCode, 8).asString()
            val area = fields.slice(fields.area, 20).asString()
            val country = fields.slice(fields.country, 20).asString()

            val ownerName = fields.slice(fields.ownerName, 32).asString()
            val installerName = fields.slice(fields.installerName, 32).asString()

            // Read in the same order buildFullPayload appends them, then merged with the fixed
            // slots below.
            val installerPhoneExtra = readSegment().asString()
            val ownerPhoneExtra = readSegment().asString()
            val installerNameExtra = readSegment().asString()
            val ownerNameExtra = readSegment().asString()

            val wifiSSID = fields.slice(fields.wifiSSID, 32).asString()
            val wifiPassword = fields.slice(fields.wifiPassword, 64).asString()

            // The site key is taken from getSiteIdText, not from a fixed text slot.
            val siteId = fields.getSiteIdText()

            // Each fuse value is the larger of its one-byte copy and its two-byte copy from
            // fuseConfigNew; for example, 16 and 32 give 32. For each phone and name pair, the
            // longer string wins. maxBy keeps the first of equal lengths, so the fixed slot wins
            // ties.
            return BackplateConfig(
                version = version,
                masterId = masterId,
                siteFuse = maxOf(siteFuse, fields.slice(fields.fuseConfigNew, 2).readShort()),
                chargerFuse = maxOf(chargerFuse, fields.slice(fields.fuseConfigNew, 2, 2).readShort()),
                chargerNumber = maxOf(chargerNumber, fields.slice(fields.fuseConfigNew, 2, 6).readShort()),
                fuseNumber = maxOf(fuseNumber, fields.slice(fields.fuseConfigNew, 2, 4).readShort()),
                siteKey = siteId,

                installerPhone = listOf(installerPhone, installerPhoneExtra).maxBy { it?.length ?: 0 },
                ownerPhone = listOf(ownerPhone, ownerPhoneExtra).maxBy { it?.length ?: 0 },

                streetName = streetName,
                streetNumber = streetNumber,
                postCode = postCode,
                area = area,
                country = country,

                ownerName = listOf(ownerName, ownerNameExtra).maxBy { it?.length ?: 0 },
                installerName = listOf(installerName, installerNameExtra).maxBy { it?.length ?: 0 },

                wifiSSID = wifiSSID,
                wifiPassword = wifiPassword,
            )
        }
    }
}
