/*
 * Drives Bluetooth bonding for one charger and reports the outcome once through a Boolean
 * callback. startBonding removes any earlier receiver and marks the charger Pairing. If a bond
 * already exists it reports success at once. Otherwise it registers a BondStateReceiver for
 * bond-state broadcasts and, if no bond is under way, asks the platform to create one. The
 * receiver sets charger.state, calls the callback and unregisters itself through the manager. Only
 * one receiver is held at a time, so a new startBonding call drops an earlier listener without
 * calling its callback.
 */
package app.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

/**
 * Handles bonding/pairing with a Bluetooth charger.
 */
class PairingManager {

    private val logLevel = Log.INFO

    /**
     * The one registered receiver, or null when none is registered.
     */
    private var bondStateReceiver: BroadcastReceiver? = null

    /**
     * Copied from the latest startBonding call; the receiver's later log calls also read it.
     */
    private var verbose: Boolean = false

    @SuppressLint("MissingPermission")
    fun startBonding(
        context: Context,
        verbose: Boolean,
        charger: BluetoothCharger,
        pin: String?,
        callback: (Boolean) -> Unit,
    ) {
        clearReceiver(context)
        charger.state = PairingState.Pairing
        this.verbose = verbose
        when (charger.getBondState()) {
            BondState.Bonded -> {
                log("Bonded/Paired")
                charger.state = PairingState.Normal
                callback(true)
            }

            // The bond already under way gives its result through the bond-state broadcast.
            BondState.Bonding -> {
                log("Bonding/Pairing in progress")
                bondStateReceiver = BondStateReceiver(charger, this, callback)
                context.registerReceiver(bondStateReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            }

            else -> {
                // The receiver is registered before createBond so that broadcasts from the new
                // bond request are not missed.
                bondStateReceiver = BondStateReceiver(charger, this, callback)
                context.registerReceiver(
                    bondStateReceiver,
                    IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                )
                log("Initiating bonding/pairing with ${charger.peripheral.bluetoothDevice.address}")
                // A false result means the bond request was not started, so failure is reported
                // right away and the receiver just registered is removed again.
                if (!charger.peripheral.bluetoothDevice.createBond()) {
                    charger.state = PairingState.PairingFailed
                    log("Failed to initiate bonding/pairing")
                    callback(false)
                    clearReceiver(context)
                }
            }
        }
    }

    private fun log(message: String) {
        logDebug(verbose, message)
    }

    private fun clearReceiver(context: Context) {
        bondStateReceiver?.let {
            context.unregisterReceiver(it)
        }
        // Setting the field to null makes a second call do nothing. This lets clearReceiver run at
        // the start of startBonding and again from the receiver.
        bondStateReceiver = null
    }

    class BondStateReceiver(
        private val charger: BluetoothCharger,
        private val manager: PairingManager,
        private val callback: (Boolean) -> Unit,
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // Bond broadcasts arrive for every device, so only those whose address matches this
            // charger are acted on; a missing device extra gives null and is ignored.
            if (device?.address == charger.peripheral.bluetoothDevice.address) {
                // A missing bond-state extra defaults to BOND_NONE and is then treated as a
                // rejection.
                val bondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.BOND_NONE
                )
                manager.log("Bond state changed for ${charger.peripheral.bluetoothDevice.address} to $bondState")
                when (bondState) {
                    BluetoothDevice.BOND_NONE -> {
                        manager.log("No Bond/Pairing happened")
                        charger.state = PairingState.PairingRejected
                        callback(false)
                        manager.clearReceiver(context)
                    }

                    // This is an intermediate state, so the receiver stays registered and waits
                    // for a final state.
                    BluetoothDevice.BOND_BONDING -> {
                        manager.log("Bonding/Pairing in progress")
                    }

                    BluetoothDevice.BOND_BONDED -> {
                        manager.log("Bonded/Paired")
                        charger.state = PairingState.Normal
                        callback(true)
                        manager.clearReceiver(context)
                    }
                }
            } else {
                manager.log("Ignored Bonding/Pairing state change for ${device?.address}")
            }
        }
    }
}
