// Stand-in for an NFC tag (a device, not rebuilt): a Robolectric shadow of MifareUltralight over
// NTAG216-like page memory. It answers READ (0x30, four pages), FAST_READ (0x3A, start to end
// inclusive), WRITE (0xA2, answered 0x0A) and PWD_AUTH (0x1B, answered with the PACK), and keeps
// pages from AUTH0 on behind the password: writes always, reads too while ACCESS has PROT set.
// A NAK comes back as the single byte 0x00; a tag taken away, or one that leaves after
// lostAfter more answers, throws TagLostException, on connect too.
package app.device

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareUltralight
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import java.io.IOException

class NtagMemory(val uid: ByteArray) {
    val pages = Array(PAGES) { ByteArray(4) }
    var present = true
    var lostAfter = Int.MAX_VALUE
    private var authenticated = false

    init {
        pages[3] = byteArrayOf(0xE1.toByte(), 0x10, 0x6D, 0x00)
        pages[CFG0][3] = 0xFF.toByte()
        pages[PWD].fill(0xFF.toByte())
        memories[uid.toList()] = this
    }

    /** A new tap of this tag: authentication starts over. */
    fun tap(): Tag {
        authenticated = false
        val nfcA = Bundle().apply { putShort("sak", 0); putByteArray("atqa", byteArrayOf(0x44, 0)) }
        return Tag.createMockTag(uid, intArrayOf(1, 9), arrayOf(nfcA, Bundle()), 0L)
    }

    /** The bytes of pages first to last, inclusive. */
    fun read(first: Int, last: Int): ByteArray = (first..last).flatMap { pages[it].toList() }.toByteArray()

    private fun locked(page: Int, write: Boolean) =
        !authenticated && page >= (pages[CFG0][3].toInt() and 0xFF) && (write || pages[CFG1][0].toInt() and 0x80 != 0)

    private fun readable(page: Int) = if (page == PWD || page == PACK) ByteArray(4) else pages[page]

    fun answer(command: ByteArray): ByteArray {
        if (!present || lostAfter-- <= 0) throw TagLostException("Tag was lost.")
        val nak = byteArrayOf(0)
        val arg = { i: Int -> command[i].toInt() and 0xFF }
        return when (arg(0)) {
            0x30 -> {
                val range = (0 until 4).map { (arg(1) + it) % PAGES }
                if (arg(1) >= PAGES || range.any { locked(it, false) }) nak
                else range.flatMap { readable(it).toList() }.toByteArray()
            }
            0x3A -> {
                val range = arg(1)..arg(2)
                if (range.isEmpty() || arg(2) >= PAGES || range.any { locked(it, false) }) nak
                else range.flatMap { readable(it).toList() }.toByteArray()
            }
            0xA2 -> {
                val page = arg(1)
                // A real NTAG216 also accepts WRITE to page 2 for its lock bytes and only ORs bits
                // into the one-time page 3; here page 2 gets a NAK and page 3 is overwritten.
                if (command.size != 6 || page < 3 || page >= PAGES || locked(page, true)) nak
                else byteArrayOf(0x0A).also { command.copyInto(pages[page], 0, 2, 6) }
            }
            0x1B -> {
                // No failed-attempt count is kept, unlike a real tag, which can lock after AUTHLIM
                // wrong passwords.
                if (command.size == 5 && command.copyOfRange(1, 5).contentEquals(pages[PWD])) {
                    authenticated = true
                    pages[PACK].copyOf(2)
                } else nak
            }
            else -> nak
        }
    }

    companion object {
        const val PAGES = 231
        const val CFG0 = 0xE3
        const val CFG1 = 0xE4
        const val PWD = 0xE5
        const val PACK = 0xE6
        private val memories = HashMap<List<Byte>, NtagMemory>()

        fun of(tag: Tag): NtagMemory = memories.getValue(tag.id.toList())
    }
}

@Implements(MifareUltralight::class)
class NtagShadow : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var realObject: MifareUltralight

    @Implementation
    override fun connect() {
        if (!NtagMemory.of(realObject.tag).present) throw TagLostException("Tag was lost.")
        super.connect()
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        // Android's own transceive throws IllegalStateException when not connected; this stub
        // throws IOException.
        if (!isConnected()) throw IOException("Not connected")
        return NtagMemory.of(realObject.tag).answer(data)
    }
}
