package com.renletra.tronsmart.ble

const val DEVICE_NAME_APOLLO_Q10 = "Sonara Apollo Q10"

/**
 * Codes differ from Apollo's: here "02" means next, not volume down.
 */
const val APOLLO_Q10_KEY_PLAY = "01"
const val APOLLO_Q10_KEY_NEXT = "02"
const val APOLLO_Q10_KEY_PREVIOUS = "03"
const val APOLLO_Q10_KEY_ANC = "04"
const val APOLLO_Q10_KEY_VOLUME_UP = "05"
const val APOLLO_Q10_KEY_VOLUME_DOWN = "06"
const val APOLLO_Q10_KEY_REJECT = "07"

/**
 * Q10Manager link states, the second argument of its listeners' state callback.
 */
const val APOLLO_Q10_CONNECTED = 202
const val APOLLO_Q10_DISCONNECTED = 203
