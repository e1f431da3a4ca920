/*
 * Converts numbers and strings to and from ByteBlock values, renders bytes as lowercase hex, and
 * checks NFC support and state. Numbers are written little-endian through a ByteBuffer, asData and
 * fitToLength add a terminating zero while encodeToData does not, and the parsers return null
 * instead of throwing.
 */
package app.device

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun bytesToHex(bytes: ByteArray): String {
    // Bytes come out last first, so 01 0A gives "0a01"; negative bytes print unsigned, e.g. -1 as
    // "ff".
    return bytes.map { String.format("%02x", it) }.reversed().joinToString("")
}

fun bytesToHexDirect(bytes: ByteArray): String {
    return bytes.map { String.format("%02x", it) }.joinToString("")
}

fun Byte.asData(): ByteBlock {
    return ByteBuffer.allocate(Byte.SIZE_BYTES).apply {
        order(ByteOrder.LITTLE_ENDIAN)
        put(this@asData)
    }.let {
        ByteBlock().apply {
            this.addBytes(it.array().asList())
        }
    }
}

fun Long.asData(): ByteBlock {
    // Little-endian puts the lowest byte first: 1L becomes 01 then seven 00 bytes.
    return ByteBuffer.allocate(Long.SIZE_BYTES).apply {
        order(ByteOrder.LITTLE_ENDIAN)
        putLong(this@asData)
    }.let {
        ByteBlock().apply {
            this.addBytes(it.array().asList())
        }
    }
}

fun Int.asData(): ByteBlock {
    return ByteBuffer.allocate(Int.SIZE_BYTES).apply {
        order(ByteOrder.LITTLE_ENDIAN)
        putInt(this@asData)
    }.let {
        ByteBlock().apply {
            this.addBytes(it.array().asList())
        }
    }
}

fun Short.asData(): ByteBlock {
    return ByteBuffer.allocate(Short.SIZE_BYTES).apply {
        order(ByteOrder.LITTLE_ENDIAN)
        putShort(this@asData)
    }.let {
        ByteBlock().apply {
            this.addBytes(it.array().asList())
        }
    }
}

fun Context.hasNfcFeature(): Boolean {
    // True when a default adapter exists, even if NFC is turned off.
    return (this.getSystemService(Context.NFC_SERVICE) as? NfcManager)?.defaultAdapter != null
}

fun String.hexToData(): ByteBlock? {
    return try {
        // Each pair of characters becomes one byte, so "0aff" gives 0A FF; an odd length leaves a
        // one-digit last chunk, and any non-hex character makes the result null.
        this.chunked(2).map { it.toInt(16).toByte() }.toByteArray().let { bytes ->
            ByteBlock().apply {
                this.addBytes(bytes.toList())
            }
        }
    } catch (e: Exception) {
        null
    }
}

fun Context.isNfcEnabled(): Boolean {
    return NfcAdapter.getDefaultAdapter(this)?.run {
        // The adapter state is read a second time if the first read fails
        try {
            isEnabled
        } catch (e: Exception) {
            try {
                isEnabled
            } catch (e: Exception) {
                false
            }
        }
    } ?: false
}

fun String.asData(): ByteBlock {
    // UTF-8 bytes plus one zero, so "AB" gives 41 42 00.
    return this.toByteArray(Charsets.UTF_8).let {
        ByteBlock().apply {
            this.addBytes(it.toList())
            this.addByte(0)
        }
    }
}

// New block holding the bytes in reverse order
fun ByteBlock.reversedCopy(): ByteBlock {
    return ByteBlock(this.data.reversed())
}

fun String.encodeToData(encoding: TextEncoding): ByteBlock? {
    return try {
        this.toByteArray(encoding.getCharset()).let {
            ByteBlock().apply {
                this.addBytes(it.toList())
            }
        }
    } catch (e: Exception) {
        null
    }
}

// Shortens the text until it fits with its terminating zero, then pads with zeros up to length
fun String.fitToLength(length: Int): ByteBlock {
    // With length 4, "Hello" is cut to "Hel" so the zero fits; with length 8 it gives six bytes
    // and two padding zeros.
    if (this.length + 1 > length) {
        return this.slice(0..length - 2).fitToLength(length)
    }

    return this.asData().let {
        while (it.size() < length) {
            it.addByte(0)
        }

        it
    }
}
