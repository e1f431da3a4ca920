/*
 * Holds the raw byte block of each tag configuration field, each null until set, and derives a
 * numeric and a text site id from the siteId block through formatSiteId.
 */
package app.device

internal data class BackplateConfigFieldData(
    var version: ByteBlock? = null,
    var masterId: ByteBlock? = null,
    var fuseConfig: ByteBlock? = null,
    var installerPhone: ByteBlock? = null,
    var ownerPhone: ByteBlock? = null,
    var streetName: ByteBlock? = null,
    var streetNumber: ByteBlock? = null,
    var postCode: ByteBlock? = null,
    var area: ByteBlock? = null,
    var country: ByteBlock? = null,
    var ownerName: ByteBlock? = null,
    var installerName: ByteBlock? = null,
    var overflowBackup: ByteBlock? = null,
    var wifiSSID: ByteBlock? = null,
    var wifiPassword: ByteBlock? = null,
    var siteId: ByteBlock? = null,
    var fuseConfigNew: ByteBlock? = null
) {
    fun getSiteIdNumber(): Long {
        // A null siteId block, or a null result from readLong, yields 0.
        return siteId?.readLong()?.toLong() ?: 0
    }

    fun getSiteIdText(): String? {
        return formatSiteId(getSiteIdNumber())
    }

    fun slice(block: ByteBlock?, length: Int, offset: Int = 0): ByteBlock {
        if (block == null) {
            return ByteBlock(length)
        }
        // Copies length items from offset, e.g. offset 4 and length 8 take items 4 to 11; subList
        // throws if that range passes the end of data.
        return ByteBlock(block.data.subList(offset, length + offset))
    }
}
