package io.enode.link.ui

/** A device found by a scan, as the device dialog lists it. */
data class ScanDevice(val address: String, val name: String)
