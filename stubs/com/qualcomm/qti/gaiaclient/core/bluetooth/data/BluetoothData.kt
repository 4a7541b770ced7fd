// Stand-in for the GAIA Client core library's connection states and connection failure statuses.
package com.qualcomm.qti.gaiaclient.core.bluetooth.data

enum class ConnectionState { CONNECTED, DISCONNECTED }

enum class BluetoothStatus { ALREADY_CONNECTED, IN_PROGRESS, NO_BLUETOOTH, CONNECTION_FAILED }
