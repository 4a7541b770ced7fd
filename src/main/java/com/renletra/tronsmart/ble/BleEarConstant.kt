/*
 * Holds the fixed values of the earphone protocol as top-level constants: GATT UUID strings, plus
 * short hex strings for sides, OTA state, sound switch, EQ presets, key actions and gesture slots.
 * The UUIDs from UUID_SERVICE to UUID_INFO are 16-bit values placed in the standard Bluetooth base
 * UUID, while the two RWCP UUIDs use a different base.
 */
package com.renletra.tronsmart.ble

const val UUID_SERVICE = "0000FF00-0000-1000-8000-00805F9B34FB"
const val UUID_VERSION = "0000FFA8-0000-1000-8000-00805F9B34FB"
const val UUID_SOUND = "0000FFA1-0000-1000-8000-00805F9B34FB"
const val UUID_EQ = "0000FFA2-0000-1000-8000-00805F9B34FB"
const val UUID_POWEROFF = "0000FFA3-0000-1000-8000-00805F9B34FB"
const val UUID_KEY = "0000FFA4-0000-1000-8000-00805F9B34FB"
const val UUID_OTA = "0000FFA6-0000-1000-8000-00805F9B34FB"
const val UUID_INFO = "0000FFA5-0000-1000-8000-00805F9B34FB"
/**
 * UUID.fromString ignores letter case, so this names the same service as UUID_SERVICE_FORCE.
 */
const val UUID_RWCP_SERVICE = "00001100-d102-11e1-9b23-00025b00a5a5"
const val UUID_RWCP = "00001101-d102-11e1-9b23-00025b00a5a5"
const val OPEN_RWCP = "000A022E01"
const val LEFT_CONNECT = "01"
const val RIGHT_CONNECT = "02"
const val OTA_STATE_OFF = "01"
const val OTA_STATE_ON = "02"
const val SOUND_OPEN = "01"
const val SOUND_CLOSE = "00"

const val DEFAULT_DOUBLE_L = "02"
const val DEFAULT_DOUBLE_R = "01"
const val ORIGINAL = "02"
const val DEFAULT_HOLD_L = "04"
const val DEFAULT_HOLD_R = "04"
const val DEEP = "03"
const val CLASSICAL = "06"
const val THREE_D = "04"
const val ROCK = "08"
const val VOCAL = "07"

const val HIFI = "05"

const val KEY_PAY = "01"
const val KEY_NEXT = "02"
const val KEY_PREVIOUS = "03"
const val KEY_VOICE = "04"
const val KEY_VOLUME_UP = "05"
const val KEY_VOLUME_DOWN = "06"

const val CHECK = "134567"
const val DEFAULT = "01"
/**
 * Gesture slot values are four hex digits; the other codes are two.
 */
const val DOUBLE_L = "0101"
const val DOUBLE_R = "0201"
const val HOLD_L = "0102"
const val HOLD_R = "0202"

const val DEVICE_NAME_SPUNKY = "3020AA"

const val EAR_BLE = 1
