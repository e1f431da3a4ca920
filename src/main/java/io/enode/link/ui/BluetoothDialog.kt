/*
 * Shows a dialog that the user cannot cancel, listing scanned devices. newInstance puts the title
 * in the arguments and the selection callback in a shared companion field. Devices placed in
 * pendingItems before creation fill the adapter; otherwise a spinner layout is shown.
 */
package io.enode.link.ui

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import no.easee.apps.installers.R

class BluetoothDialog : DialogFragment() {

    lateinit var adapter: DeviceListAdapter
    var pendingItems: Set<ScanDevice>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val title = arguments?.getString("title") ?: ""

        this.adapter = DeviceListAdapter(requireContext())

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(title)
        // Item taps and Close both go to DeviceListClickListener with this dialog, told apart by
        // the first argument, 0 or 1.
        builder.setAdapter(adapter, DeviceListClickListener(0, this))
        builder.setNegativeButton("Close", DeviceListClickListener(1, this))


        isCancelable = false
        dialog?.setCancelable(false)

        pendingItems?.let {
            this.adapter.addAll(it)
            adapter.notifyDataSetChanged()
            // Reset to an empty set, not null, so a re-created dialog takes this branch again,
            // showing an empty list rather than the spinner.
            pendingItems = emptySet()
            return builder.create()
        }

        // Nothing to list yet: show the spinner layout instead
        builder.setView(R.layout.view_linkkit_spinner)

        return builder.create()
    }

    @Keep
    companion object {

        @JvmField
        var selectListener: (ScanDevice) -> Unit = {}

        fun newInstance(
            title: String,
            onSelect: (ScanDevice) -> Unit = {}
        ): BluetoothDialog {
            // The field is shared, so each call replaces the callback for every instance.
            selectListener = onSelect
            return BluetoothDialog().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                }
            }
        }
    }
}
