/*
 * Command identifiers, gesture slot numbers and two-character action codes for the Apollo device,
 * with a default action for each slot. Most commands come as a set id followed by its get id one
 * higher, such as 0x02b0 and 0x02b1.
 */
package com.renletra.tronsmart.ble

const val GET_CONNECT = 0x02c0
const val GET_API_VERSION = 0x0300
const val GET_BATTERY_LEVEL = 0x0302
const val SET_ANC_CONTROL = 0x02b0       //降噪通透开关
const val GET_ANC_CONTROL = 0x02b1      //降噪通透状态查询
const val SET_AMBIENT_CONTROL = 0x02b2
const val GET_AMBIENT_CONTROL = 0x02b3
const val SET_TOUCH_MODEL = 0x02b4    //触摸功能
const val GET_TOUCH_MODEL = 0x02b5
const val SET_AUDIO_PROMPT_LANGUAGE = 0x02b6
const val GET_AUDIO_PROMPT_LANGUAGE = 0x02b7
const val SET_EQ_MODE = 0x02b8
const val GET_EQ_MODE = 0x02b9
const val SET_NC_MODE_PERSIST = 0x02ba
const val GET_NC_MODE_PERSIST = 0x02bb
/**
 * SET_ANC_LEVEL and RESET_DEFAULT_SETTING have no matching get id.
 */
const val SET_ANC_LEVEL = 0x02BC
const val RESET_DEFAULT_SETTING = 0x02be
const val SET_KEY = 0x02c1
const val GET_KEY = 0x02c2

const val DEVICE_NAME_APOLLO = "Sonara Apollo Bold"

/**
 * Ten slots numbered 0 to 9, and each has one DEFAULT_ entry below.
 */
const val APOLLO_ONCE_AND_L = 0
const val APOLLO_DOUBLE_L = 1
const val APOLLO_DOUBLE_R = 2
const val APOLLO_HOLD_L = 3
const val APOLLO_HOLD_R = 4
const val APOLLO_ONCE_R = 5
const val APOLLO_ONCE_L = 6
const val APOLLO_THREE_R = 7
const val APOLLO_THREE_L = 8
const val APOLLO_ONCE_AND_R = 9

const val APOLLO_KEY_PAY = "01"
const val APOLLO_KEY_VOLUME_DOWN = "02"
const val APOLLO_KEY_VOLUME_UP = "03"
const val APOLLO_KEY_NEXT = "04"
const val APOLLO_KEY_PREVIOUS = "05"
const val APOLLO_KEY_VOICE = "06"
const val APOLLO_KEY_REJECT = "07"
const val APOLLO_KEY_TRIGGER = "08"
const val APOLLO_KEY_NO = "00"

/**
 * Defaults reuse the action constants, so changing an action code also changes every default that
 * names it. Both THREE slots default to APOLLO_KEY_TRIGGER.
 */
const val DEFAULT_APOLLO_ONCE_AND_L = APOLLO_KEY_VOICE
const val DEFAULT_APOLLO_DOUBLE_L = APOLLO_KEY_PAY
const val DEFAULT_APOLLO_DOUBLE_R = APOLLO_KEY_PAY
const val DEFAULT_APOLLO_HOLD_L = APOLLO_KEY_PREVIOUS
const val DEFAULT_APOLLO_HOLD_R = APOLLO_KEY_NEXT
const val DEFAULT_APOLLO_ONCE_R = APOLLO_KEY_VOLUME_UP
const val DEFAULT_APOLLO_ONCE_L = APOLLO_KEY_VOLUME_DOWN
const val DEFAULT_APOLLO_THREE_R = APOLLO_KEY_TRIGGER
const val DEFAULT_APOLLO_THREE_L = APOLLO_KEY_TRIGGER
const val DEFAULT_APOLLO_ONCE_AND_R = APOLLO_KEY_VOICE
