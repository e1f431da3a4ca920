/*
 * Writes a configuration packet to a tag through the platform's MifareUltralight tech in answer to
 * one scan request. startScan must run first: it keeps the callback, builds the packet and
 * registers with the host's NFC reader. onTagDiscovered then authenticates, writes page by page
 * and reports progress. Every outcome goes through finish, which runs the callback at most once,
 * unregisters from the reader and drops the activity.
 */
package app.device

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareUltralight
import io.flutter.plugin.common.BasicMessageChannel
import java.io.IOException

/**
 * Writes an EqualizerConfig packet to a tag: PWD_AUTH with one of the ServiceFilters passwords,
 * then the packet page by page from the tag's first user page, with progress on the NFC channel.
 */
class NfcEqualizerWriter : TagScanner, NfcAdapter.ReaderCallback {
    /**
     * Set by enable; when it is null, progress is not sent anywhere.
     */
    private var eventSink: BasicMessageChannel<Any?>? = null
    /**
     * Non-null while a request is pending; finish clears it so that a request is answered only
     * once.
     */
    private var callback: ((ParserMode) -> Unit)? = null
    private var activity: Activity? = null
    /**
     * onTagDiscovered ignores every tag while this is null.
     */
    private var packet: ByteBlock? = null

    override fun enable(activity: Activity, eventSink: BasicMessageChannel<Any?>?) {
        this.eventSink = eventSink
    }

    override fun isAvailable(activity: Activity): Boolean = activity.hasNfcFeature()

    /** A missing or unreadable config, or no HostActivity to read tags, ends at once with Errored. */
    override fun startScan(activity: Activity, arguments: HashMap<String, Any>?, callback: ((ParserMode) -> Unit)?) {
        // Stored before any check, so the early finish below can still report Errored.
        this.callback = callback
        // A config value that is not a HashMap reaches fromMap as null.
        packet = EqualizerConfig.fromMap(arguments?.get("config") as? HashMap<String, Any>)?.toPacket()
        val host = activity as? HostActivity
        if (packet == null || host == null || !host.nfcReader.setCallback(this)) {
            finish(ParserMode.Errored)
            return
        }
        // Set only on success; finish then runs the callback on this activity's UI thread.
        this.activity = activity
    }

    override fun onTagDiscovered(tag: Tag?) {
        val data = packet ?: return
        // MifareUltralight.get returns null for a tag without that tech, and such a tag ends the
        // request with Errored.
        val ultralight = tag?.let { MifareUltralight.get(it) } ?: return finish(ParserMode.Errored)
        try {
            ultralight.connect()
            // If no known password is accepted, the request ends before any page is written.
            if (!authenticate(ultralight)) return finish(ParserMode.Errored)
            // Splits the packet into 4-byte pages; for example, 10 bytes give chunks of 4, 4 and
            // 2.
            val pages = data.getBytes().chunked(4)
            for ((page, chunk) in pages.withIndex()) {
                // Command byte, page number, then exactly four data bytes; a short last chunk is
                // padded with zeros, so a 2-byte chunk gets two.
                val command = listOf(0xA2.toByte(), (FIRST_PAGE + page).toByte()) + chunk + List(4 - chunk.size) { 0.toByte() }
                val code = ultralight.transceive(command.toByteArray())
                // An empty reply, or one whose first byte is not 0x0A, ends the request and leaves
                // the remaining pages unwritten.
                if (code.firstOrNull() != 0x0A.toByte()) return finish(ParserMode.Errored)
                // Reported after each page; with 36 pages, the first report is 1/36 and the last
                // is 1.0.
                reportProgress((page + 1).toDouble() / pages.size)
            }
            finish(ParserMode.Finished)
        } catch (e: TagLostException) {
            // The request stays waiting, so the tag can be presented again.
        } catch (e: IOException) {
            // TagLostException is an IOException, so it has to be caught above first; any other
            // I/O failure ends the request.
            finish(ParserMode.Errored)
        } finally {
            // Runs on every path, including the early returns through finish.
            ultralight.close()
        }
    }

    /** PWD_AUTH with each known password in turn; the right one is answered with its PACK. */
    private fun authenticate(ultralight: MifareUltralight): Boolean = ServiceFilters.getServiceFilters().any { filter ->
        ultralight.transceive((listOf(0x1B.toByte()) + filter.password).toByteArray()).toList() == filter.pack
    }

    private fun reportProgress(fraction: Double) {
        activity?.runOnUiThread {
            // percentage is fraction times 100, so 0.25 is sent as 25.0. With no activity, nothing
            // is sent.
            eventSink?.send(mapOf("fraction" to fraction, "percentage" to fraction * 100.0))
        }
    }

    private fun finish(mode: ParserMode) {
        // A second call finds callback null and returns, so the outcome is delivered only once.
        val callback = callback ?: return
        this.callback = null
        val activity = activity
        (activity as? HostActivity)?.nfcReader?.clearCallback()
        this.activity = null
        // When startScan fails, activity was never set, so the callback runs at once on the
        // calling thread.
        if (activity != null) activity.runOnUiThread { callback(mode) } else callback(mode)
    }

    private companion object {
        /** The first user page of an NTAG-like tag; the 144-byte packet fills pages 4 to 39. */
        const val FIRST_PAGE = 4
    }
}
