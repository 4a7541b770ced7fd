/*
 * Numeric command codes for the Apollo Q10, each read through getType.
 */
package com.weldevik.lot_bluetooth.enum_

enum class ApolloQ10CmdType(private val type: Int) {
    NONE(0),
    GET_ALL_STATUS(1),
    SET_ANC(2),
    GET_EQ(3),
    SET_EQ(4),
    GET_KEY_FUN(5),
    SET_KEY_FUN(6),
    GET_OTA_VERSION(7),
    RESET_KEY(8);

    fun getType() = type
}
