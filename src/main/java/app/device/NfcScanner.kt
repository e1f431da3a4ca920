/*
 * Runs one NFC tag scan per request and reports the result through a callback. requestScan stores
 * the callback, marks the request as waiting, reads the options and registers this object as the
 * reader callback of the host activity's nfcReader. onTagDiscovered turns the tag into a Reference
 * and passes it to finish. finish delivers the result at most once, then drops the reader
 * registration and the remembered activity.
 */
package app.device

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.util.Log

class NfcScanner : LocationChecker, NfcAdapter.ReaderCallback {


    private var verbose = true
    private var callback: ((Reference) -> Unit)? = null
    private var noSounds: Boolean = false
    private var waiting = false
    private var activity: Activity? = null

    /**
     * Registration succeeds only when the activity is a HostActivity whose reader accepts this
     * object. The activity is remembered only on success, so finish knows which reader to clear
     * and which thread to post to.
     */
    private fun enableReader(activity: Activity): Boolean {
        val host = (activity as? HostActivity) ?: return false
        val enabled = host.nfcReader.setCallback(this)
        if (enabled) this.activity = activity
        return enabled
    }


    /**
     * The waiting flag makes delivery one-shot, and a repeated call only clears the registration
     * again. The result is posted to the UI thread when an activity is known; otherwise it runs on
     * the caller's thread.
     */
    private fun finish(result: Reference) {
        if (waiting) {
            waiting = false
            val current = activity
            if (current != null) {
                current.runOnUiThread {
                    callback?.invoke(result)
                    callback = null
                }
            } else {
                callback?.invoke(result)
                callback = null
            }
        }
        (activity as? HostActivity)?.nfcReader?.clearCallback()
        activity = null
    }

    private fun logDebug(message: String) {
        if (verbose) {
            Log.d("ChargeKey", message)
        }
    }

    override fun isAvailable(activity: Activity): Boolean {
        return activity.hasNfcFeature()
    }

    override fun requestScan(activity: Activity, arguments: HashMap<String, Any>?, callback: ((Reference) -> Unit)?) {
        this.callback = callback
        waiting = true
        // Each request resets the options. verbose is off and noSounds is on unless the arguments
        // hold a Boolean under that key.
        verbose = arguments?.get("verbose") as? Boolean ?: false
        noSounds = arguments?.get("noSounds") as? Boolean ?: true
        val success = enableReader(activity)
        // After a failed registration the activity is null, so Empty is delivered at once on the
        // calling thread.
        if (!success) finish(Reference.Empty)
    }


    override fun onTagDiscovered(tag: Tag?) {
        if (tag == null) {
            logDebug("Tag not found")
            finish(Reference.Empty)
            return
        }
        val id = tag.getUidHex()
        logDebug("Tag found $id")
        finish(Reference.Identified(id))
    }

}
