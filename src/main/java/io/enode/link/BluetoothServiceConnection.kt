/*
 * Connects Android service binding to LinkKit's web controller: the binder delivered on connect
 * supplies the BluetoothService, and a lost service clears it.
 */
package io.enode.link

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import io.enode.link.ble.LocalBinder

/**
 * LinkKit's connection to BluetoothService: once bound, the Link UI is shown and loads the
 * token's link URL.
 */
class BluetoothServiceConnection(private val kit: LinkKit) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast holds only for the LocalBinder that BluetoothService hands out; any other
        // binder throws ClassCastException.
        kit.webController.boundService = (binder as LocalBinder).service
        // With no token or no link URL, nothing is loaded and both views keep their visibility.
        kit.linkTokenData?.urlData?.linkUrl?.let { kit.webController.setLinkUiVisible(true, it) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        kit.webController.boundService = null
    }
}
