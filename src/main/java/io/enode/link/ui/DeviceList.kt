/*
 * Backs BluetoothDialog's device picker. The adapter shows ScanDevice names in the stock one-line
 * layout, and a listener is made for each button kind, sending picks to
 * BluetoothDialog.selectListener.
 */
package io.enode.link.ui

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** The device list of BluetoothDialog: one line a device, its name. */
class DeviceListAdapter(context: Context) : ArrayAdapter<ScanDevice>(context, android.R.layout.simple_list_item_1) {
    /**
     * The stock layout's root is a TextView; the device name replaces the toString text that
     * ArrayAdapter would show.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position)?.name }
}

/** BluetoothDialog's clicks: 0 hands the tapped device to selectListener, 1 (Close) dismisses. */
class DeviceListClickListener(private val kind: Int, private val dialog: BluetoothDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // which is the tapped row's position in the adapter. The dialog is dismissed after every
        // click, whether or not a device was chosen.
        if (kind == 0) dialog.adapter.getItem(which)?.let { BluetoothDialog.selectListener(it) }
        dialog.dismiss()
    }
}
