// Stand-in for the GAIA Client core library's device records: the device a connection is about, and a
// bonded device with its name as GetBondedDevicesRequest lists it.
package com.qualcomm.qti.gaiaclient.core.bluetooth.devices

open class GaiaDevice(val address: String)

class BleDevice(val name: String, address: String) : GaiaDevice(address)
