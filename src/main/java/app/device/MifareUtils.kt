/*
 * Maps each tag configuration field to its page range on a MIFARE Ultralight tag and exposes the
 * ranges through getters, formats tag UIDs as uppercase hex, and converts site ids between a Long
 * and eight-character text. Both site id directions pass through ByteBlock, so the text is the
 * ASCII reading of the number's bytes.
 */
@file:JvmName("MifareUtils")

package app.device

import android.nfc.Tag
import android.nfc.tech.MifareUltralight

// Page ranges of the configuration fields on the tag
private val versionRange = NfcConfigPage(0x1D, 0x1E)
/**
 * Each range ends at the page where the next begins, except for the gaps 0x27 to 0x29 and 0x99 to
 * 0x9B.
 */
private val masterIdRange = NfcConfigPage(0x1E, 0x20)
private val fuseConfigRange = NfcConfigPage(0x20, 0x21)
private val installerPhoneRange = NfcConfigPage(0x21, 0x24)
private val ownerPhoneRange = NfcConfigPage(0x24, 0x27)
private val streetNameRange = NfcConfigPage(0x29, 0x36)
private val streetNumberRange = NfcConfigPage(0x36, 0x39)
private val postCodeRange = NfcConfigPage(0x39, 0x3B)
private val areaRange = NfcConfigPage(0x3B, 0x40)
private val countryRange = NfcConfigPage(0x40, 0x45)
private val ownerNameRange = NfcConfigPage(0x45, 0x4D)
private val installerNameRange = NfcConfigPage(0x4D, 0x55)
private val overflowBackupRange = NfcConfigPage(0x55, 0x7D)
private val wifiSsidRange = NfcConfigPage(0x7D, 0x85)
private val wifiPasswordRange = NfcConfigPage(0x85, 0x95)
private val siteIdRange = NfcConfigPage(0x95, 0x97)
private val fuseConfigNewRange = NfcConfigPage(0x97, 0x99)
private val trailingRange = NfcConfigPage(0x9B, 0x9C)

fun getAreaRange(): NfcConfigPage {
    return areaRange
}

fun getCountryRange(): NfcConfigPage {
    return countryRange
}

fun getFuseConfigRange(): NfcConfigPage {
    return fuseConfigRange
}

fun getFuseConfigNewRange(): NfcConfigPage {
    return fuseConfigNewRange
}

fun getInstallerNameRange(): NfcConfigPage {
    return installerNameRange
}

fun getInstallerPhoneRange(): NfcConfigPage {
    return installerPhoneRange
}

fun getMasterIdRange(): NfcConfigPage {
    return masterIdRange
}

fun getOverflowBackupRange(): NfcConfigPage {
    return overflowBackupRange
}

fun getOwnerNameRange(): NfcConfigPage {
    return ownerNameRange
}

fun getOwnerPhoneRange(): NfcConfigPage {
    return ownerPhoneRange
}

fun getPostCodeRange(): NfcConfigPage {
    return postCodeRange
}

fun getSiteIdRange(): NfcConfigPage {
    return siteIdRange
}

fun getStreetNameRange(): NfcConfigPage {
    return streetNameRange
}

fun getStreetNumberRange(): NfcConfigPage {
    return streetNumberRange
}

fun getVersionRange(): NfcConfigPage {
    return versionRange
}

fun getWifiPasswordRange(): NfcConfigPage {
    return wifiPasswordRange
}

fun getWifiSsidRange(): NfcConfigPage {
    return wifiSsidRange
}

fun Tag.getUidHex(): String {
    // Bytes keep the tag's order, so an id of 04 A1 gives "04A1"; getUidHexReversed gives "A104".
    return bytesToHexDirect(this.id).uppercase()
}

fun Tag.getUidHexReversed(): String {
    return bytesToHex(this.id).uppercase()
}

fun MifareUltralight.getCardUidHex(): String {
    return this.tag.getUidHexReversed()
}

fun formatSiteId(number: Long): String? {
    // The number's eight little-endian bytes are read as ASCII and non-alphanumeric characters
    // dropped; the text is null unless at least eight remain, so 0, whose bytes are all zero,
    // gives null.
    return number.asData().asString(TextEncoding.Ascii)?.filter { it.isLetterOrDigit() }?.takeIf { it.length >= 8 }
}

fun parseSiteId(siteId: String?): Long {
    // Null input, an encoding failure or text shorter than eight bytes gives 0; otherwise the
    // number comes from readLong on the encoded bytes.
    return (siteId ?: return 0L).encodeToData(TextEncoding.Ascii)?.let {
        if (it.size() >= 8) {
            return it.readLong().toLong()
        }

        return 0L
    } ?: 0L
}
