/*
 * Exercises the plug-in's NFC methods against simulated tags. Each test starts a host, calls a
 * method over the channel, then dispatches a tag (or none) through the shadow adapter. It then
 * checks the reply, the tag's memory and the progress messages. Pending configure and read
 * requests are answered only once a tag arrives, so the helpers call first and tap second.
 * NtagShadow is installed for every test, and NFC hardware and the NFC feature are switched on
 * before each one.
 */
package app.device

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NtagShadow::class])
class NfcTest {
    /**
     * Configure replies report this UID reversed as hex (F6E5D4C3B2A104), while the key scan
     * reports it in stored order (04A1B2C3D4E5F6).
     */
    private val uid = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte(), 0xD4.toByte(), 0xE5.toByte(), 0xF6.toByte())
    /**
     * Numbers and strings alike come back from the plug-in as strings, which is why the expected
     * maps stringify every value.
     */
    private val config = hashMapOf<String, Any?>(
        "version" to 3, "masterId" to 0, "siteFuse" to 300, "fuseNumber" to 2, "chargerNumber" to 5,
        "chargerFuse" to 32, "siteKey" to "SITE1234", "installerPhone" to "+470012345678",
        "ownerPhone" to "+4787654321", "streetName" to "Main street", "streetNumber" to "12B",
        "postCode" to "0150", "area" to "Oslo", "country" to "Norway", "ownerName" to "Ola Nordmann",
        "installerName" to "Kari Installer", "wifiSSID" to "home", "wifiPassword" to "secret123",
    )

    @Before
    fun nfcHardware() {
        // The adapter's hardware flag and the package-manager feature are set separately, and a
        // test may turn the hardware off again before starting its host.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    private fun HostActivity.tap(tag: NtagMemory?) {
        shadowOf(NfcAdapter.getDefaultAdapter(this)).dispatchTagDiscovered(tag?.tap())
        idleMain()
    }

    /**
     * The default reads the class field through this@NfcTest because the parameter shadows it, and
     * passing config = null sends a null config. The tag is tapped only when the call got no
     * answer yet, so a request answered at once never sees a tag.
     */
    private fun HostActivity.configure(tag: NtagMemory?, vararg arguments: Pair<String, Any?>, config: Any? = this@NfcTest.config): Reply {
        val reply = call("configureBackplate", hashMapOf("config" to config, "nfcp" to "11223344", "arguments" to hashMapOf(*arguments)))
        if (reply.values.isEmpty()) tap(tag)
        return reply
    }

    /**
     * Reads always wait for a tag, so the tap here is unconditional.
     */
    private fun HostActivity.readBack(tag: NtagMemory, vararg arguments: Pair<String, Any?>): Reply {
        val reply = call("readBackplateConfig", hashMapOf("nfcp" to "11223344", "arguments" to hashMapOf(*arguments)))
        tap(tag)
        return reply
    }

    @Suppress("UNCHECKED_CAST")
    private fun Reply.config() = (value as Map<String, Any?>)["config"] as Map<String, Any?>
    /**
     * Some replies are a map holding "result" and others a bare number; this gives the code either
     * way.
     */
    private fun Reply.result() = (value as? Map<*, *>)?.get("result") ?: value

    @Test
    fun nfcStateAndReaderModeFollowTheHost() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val host = controller.get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(host))
        assertEquals(true, host.call("isNFCSupported").value)
        adapter.setEnabled(false)
        assertEquals(false, host.call("isNFCEnabled").value)
        adapter.setEnabled(true)
        assertEquals(true, host.call("isNFCEnabled").value)
        // Reader mode is on once setup has resumed the host and off after pause. restartNFCManager
        // turns it back on even while the host stays paused.
        assertTrue(adapter.isInReaderMode)
        controller.pause()
        assertFalse(adapter.isInReaderMode)
        assertEquals(true, host.call("restartNFCManager").value)
        assertTrue(adapter.isInReaderMode)
    }

    @Test
    fun blankTagIsProvisionedAndReadsBackEveryField() {
        val host = startHost()
        val tag = NtagMemory(uid)
        val written = host.configure(tag)
        assertEquals(4, written.result())
        val expected = HashMap(config.mapValues { it.value.toString() })
        // The reply's masterId is the tag id read as an unsigned hex number, so the config's
        // masterId of 0 is not what comes back.
        expected["masterId"] = "F6E5D4C3B2A104".toULong(16).toString()
        expected["tagId"] = "F6E5D4C3B2A104"
        assertEquals(expected, written.config())
        // Web address at page 4, password and PACK set, pages from 0x1D protected for reads too.
        assertEquals(listOf<Byte>(0x03, 0x0D, 0xD1.toByte(), 0x01), tag.read(4, 4).toList())
        // The nfcp "11223344" is stored with its bytes in reverse order.
        assertEquals(listOf<Byte>(0x44, 0x33, 0x22, 0x11), tag.pages[NtagMemory.PWD].toList())
        assertEquals(0x1D, tag.pages[NtagMemory.CFG0][3].toInt())
        assertEquals(0x80, tag.pages[NtagMemory.CFG1][0].toInt() and 0xFF)
        val progress = host.messages("nfc").map { (it as Map<*, *>)["fraction"] as Double }
        // Progress starts at exactly 0.0 and rises strictly with each message.
        assertTrue(progress.first() == 0.0 && progress.zipWithNext().all { (a, b) -> a < b })

        // Reading back the same tag returns the full written config with result 4.
        assertEquals(mapOf("result" to 4, "config" to expected), host.readBack(tag).value)
        // A site outside allowedSites pauses the read with that site and the tag.
        assertEquals(mapOf("result" to 5, "config" to mapOf("siteKey" to "SITE1234", "tagId" to "F6E5D4C3B2A104") + zeros),
            host.readBack(tag, "allowedSites" to arrayListOf("OTHER123")).value)

        // Without nfcp the password is the four-byte fallback, and a second request starts from zero progress.
        val sent = host.messages("nfc").size
        val other = NtagMemory(uid)
        val noNfcp = host.call("configureBackplate", hashMapOf("config" to config, "arguments" to hashMapOf<String, Any?>()))
        host.tap(other)
        assertEquals(4, noNfcp.result())
        assertEquals(listOf<Byte>(0, 0, 0, 0), other.pages[NtagMemory.PWD].toList())
        assertEquals(0x1D, other.pages[NtagMemory.CFG0][3].toInt())
        // Comparing only the messages after sent shows that the second request sent the same
        // fractions as the first, starting again at 0.0.
        assertEquals(progress, host.messages("nfc").drop(sent).map { (it as Map<*, *>)["fraction"] as Double })
    }

    /**
     * In a paused reply the six numeric fields come back as "0", and every string field other than
     * siteKey is absent.
     */
    private val zeros = listOf("version", "masterId", "siteFuse", "fuseNumber", "chargerNumber", "chargerFuse").associateWith { "0" }

    @Test
    fun protectedTagIsCheckedForItsSiteThenWrittenByType() {
        val host = startHost()
        val tag = NtagMemory(uid)
        host.configure(tag)
        // Once the tag holds a config, a site missing from allowedSites stops the write and
        // replies with 5.
        val paused = host.configure(tag, "allowedSites" to arrayListOf("OTHER123"))
        assertEquals(mapOf("result" to 5, "config" to mapOf("siteKey" to "SITE1234", "tagId" to "F6E5D4C3B2A104") + zeros), paused.value)

        val wifi = HashMap(config).apply { put("wifiSSID", "office"); put("wifiPassword", "other-pass"); put("ownerName", "Not written") }
        assertEquals(4, host.configure(tag, "type" to "wifi", "allowedSites" to arrayListOf("SITE1234"), config = wifi).result())
        val read = host.readBack(tag).config()
        assertEquals(listOf("office", "other-pass", "Ola Nordmann"), listOf(read["wifiSSID"], read["wifiPassword"], read["ownerName"]))

        // A wipe ignores the given masterId of 77, and both its reply and the tag hold "0".
        val wiped = host.configure(tag, "type" to "wipe", config = HashMap(config).apply { put("masterId", 77) })
        assertEquals("0", wiped.config()["masterId"])
        assertEquals("0", host.readBack(tag).config()["masterId"])
    }

    @Test
    fun requestsThatEndWithoutWritingOrWaitForTheTag() {
        val host = startHost()
        val tag = NtagMemory(uid)
        // A tag id listed in existingBackplates ends the request with 6. A targetTagId that
        // differs from the tag ends it with 8 and still reports the tag id.
        assertEquals(6, host.configure(tag, "existingBackplates" to arrayListOf("F6E5D4C3B2A104")).result())
        val failed = host.configure(tag, "targetTagId" to "0000")
        assertEquals(8, failed.result())
        assertEquals("F6E5D4C3B2A104", failed.config()["tagId"])
        // A null config ends the request with 2.
        assertEquals(2, host.configure(null, config = null).value)
        // None of these requests set the protection start: the byte reads 0xFF, not the 0x1D that
        // a finished write leaves.
        assertEquals(0xFF, tag.pages[NtagMemory.CFG0][3].toInt() and 0xFF)

        // A tag taken away as it is found, or while its config is written, leaves the request waiting.
        tag.present = false
        val waiting = host.configure(tag)
        assertTrue(waiting.values.isEmpty())
        tag.present = true
        tag.lostAfter = 12
        host.tap(tag)
        assertTrue(waiting.values.isEmpty())
        // With no loss limit, the same pending request is answered on this tap, so one request
        // outlives the taps that failed.
        tag.lostAfter = Int.MAX_VALUE
        host.tap(tag)
        assertEquals(4, waiting.result())
    }

    @Test
    fun keyScanRepliesTheTagIdOrEmpty() {
        val host = startHost()
        val scan = host.call("scanForEaseeKey", hashMapOf<String, Any?>())
        host.tap(NtagMemory(uid))
        // The key scan reports the UID in stored order, unlike the reversed tagId in backplate
        // replies.
        assertEquals(mapOf("result" to 0, "tag" to "04A1B2C3D4E5F6"), scan.value)
        val none = host.call("scanForEaseeKey", null)
        host.tap(null)
        // A tap with no tag answers 1.
        assertEquals(1, none.value)
        assertEquals(true, host.call("canScanForEaseeKey").value)
    }

    @Test
    fun keyScanWithoutReaderModeRepliesEmpty() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val host = startHost()
        // Without NFC hardware the scan is refused at once with 1, so no tap is needed.
        assertEquals(false, host.call("canScanForEaseeKey").value)
        assertEquals(1, host.call("scanForEaseeKey", null).value)
    }

    @Test
    fun equalizerIsWrittenAfterAuthenticatingWithAKnownPassword() {
        val host = startHost()
        val equalizer = hashMapOf<String, Any?>("version" to 1, "mainFuseAmp" to 63, "fuseNumber" to 3, "fuseAmp" to 32,
            "masterId" to 123456789L, "productCode" to 7, "siteId" to 99, "wifiSSID" to "home", "wifiPassword" to "secret123")
        val tag = NtagMemory(uid)
        // The tag has its password, PACK and a protection start at page 4 set before the request,
        // so the plug-in must authenticate before it writes.
        byteArrayOf(0x5B, 0x8B.toByte(), 0x87.toByte(), 0xC9.toByte()).copyInto(tag.pages[NtagMemory.PWD])
        byteArrayOf(0xAF.toByte(), 0xD8.toByte()).copyInto(tag.pages[NtagMemory.PACK])
        tag.pages[NtagMemory.CFG0][3] = 4
        assertEquals(true, host.call("canConfigureEqualizer").value)
        val reply = host.call("configureEqualizer", hashMapOf("config" to equalizer))
        host.tap(tag)
        assertEquals(2, reply.value)
        @Suppress("UNCHECKED_CAST")
        val packet = EqualizerConfig.fromMap(equalizer as HashMap<String, Any>)!!.toPacket().getBytes()
        // The whole packet is written from page 4. Read's second argument is a byte count, since
        // read(4, 4) gave four bytes earlier.
        assertEquals(packet, tag.read(4, 39).toList())
        // The last progress message reports completion.
        assertEquals(1.0, (host.messages("nfc").last() as Map<*, *>)["fraction"])

        val unknown = host.call("configureEqualizer", hashMapOf("config" to equalizer))
        host.tap(NtagMemory(uid))
        // A fresh tag without that password fails with 3. So does a request with no config, which
        // is answered without any tap.
        assertEquals(3, unknown.value)
        assertEquals(3, host.call("configureEqualizer", hashMapOf<String, Any?>()).value)
    }
}
