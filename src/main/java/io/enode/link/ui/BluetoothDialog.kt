package io.enode.link.ui

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.Keep
import a5.g_2
import bf.c_2
import h.b_2
import no.easee.apps.installers.R
import w2.q
import xh.l_2

class BluetoothDialog : q() {

    lateinit var adapter: bf.a_2
    var pendingItems: Set<ScanDevice>? = null

    override fun J(): Dialog {

        val title = arguments?.getString("title") ?: ""

        this.adapter = bf.a_2(C())

        val builder = g_2(C())
        val params = builder.B as b_2
        params.g_3 = title
        params.l = adapter
        params.m_3 = bf.b_2(0, this)
        params.i = "Close"
        params.j = bf.b_2(1, this)


        z0 = false
        // Back presses and outside taps cannot dismiss the dialog.
        E0?.setCancelable(false)

        // A non-null set skips the spinner, even when empty; resetting it to empty stops later
        // rebuilds from adding the same items again.
        pendingItems?.let {
            this.adapter.addAll(it)
            adapter.notifyDataSetChanged()
            pendingItems = emptySet()
            return builder.g()
        }

        // Nothing to list yet: show the spinner layout instead
        params.a = R.layout.view_linkkit_spinner

        return builder.g()
    }

    @Keep
    companion object {

        @JvmField
        var selectListener: l_2 = c_2.z

        fun newInstance(
            title: String,
            onSelect: l_2 = a_2.z
        ): BluetoothDialog {
            // The listener is static, so each new instance replaces any earlier callback.
            selectListener = onSelect
            return BluetoothDialog().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                }
            }
        }
    }
}
