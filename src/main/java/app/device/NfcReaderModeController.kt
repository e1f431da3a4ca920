/*
 * Enables NFC reader mode on an activity and passes each discovered tag to a replaceable callback.
 * The controller itself is the reader callback given to the adapter, so the target can change
 * without re-enabling reader mode. The adapter reference is kept only while reader mode is on.
 */
package app.device

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle

class NfcReaderModeController : NfcAdapter.ReaderCallback {
  private var callback: NfcAdapter.ReaderCallback? = null
  private var nfcAdapter: NfcAdapter? = null

  fun setCallback(callback: NfcAdapter.ReaderCallback): Boolean {
    this.callback = callback

    // Returns true only if reader mode is currently enabled.
    return nfcAdapter != null
  }

  fun clearCallback() {
    callback = null
  }

  fun enableReaderMode(activity: Activity): Boolean {
    this.disableReaderMode(activity)

    return this.enableAdapter(activity)
  }

  fun disableReaderMode(activity: Activity) {
    nfcAdapter?.disableReaderMode(activity)
    nfcAdapter = null
  }

  override fun onTagDiscovered(tag: Tag?) {
    callback?.onTagDiscovered(tag)
  }

  fun enableAdapter(activity: Activity): Boolean {
    val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return false
    val flags =
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V or
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
    val extras = Bundle()

    nfcAdapter = adapter
    adapter.enableReaderMode(activity, this, flags, extras)

    return true
  }
}
