/*
 * Known device models, each pairing a numeric ID with a display name.
 */
package com.weldevik.lot_bluetooth.enum_

/**
 * IDs skip 3 and 18, so ordinal and deviceID differ. For example, ONYX_PRIME has ordinal 2 but
 * deviceID 4, so incoming codes must be matched against deviceID.
 */
enum class DeviceType(val deviceID: Int, val deviceName: String) {
    APOLLO_AIR(1, "Tronsmart Apollo Air"),
    APOLLO_BOLD(2, "Tronsmart Apollo Bold"),
    ONYX_PRIME(4, "Tronsmart Onyx Prime"),
    SPUNKY_BEAT(5, "Tronsmart Spunky Beat"),
    TRONS_T7(6, "Tronsmart T7"),
    TRONS_BANG(7, "Tronsmart Bang"),
    TRONS_STUDIO(8, "Tronsmart Studio"),
    TRONS_HALO_100(9, "Tronsmart Halo 100"),
    TRONS_HALO_110(10, "Tronsmart Halo 110"),
    TRONS_HALO_200(11, "Tronsmart Halo 200"),
    TRONS_T7_LITE(12, "Tronsmart T7 Lite"),
    TRONS_BANG_MAX(13, "Tronsmart Bang Max"),
    TRONS_MIRTUNE_C3(14, "Tronsmart Mirtune C3"),
    TRONS_MIRTUNE_C3_PLUS(15, "Tronsmart Mirtune C3 Plus"),
    TRONS_MIRTUNE_H1(16, "Tronsmart Mirtune H1"),
    TRONS_MIRTUNE_S100(17, "Tronsmart Mirtune S100"),
    /**
     * Constant names and display names diverge for these entries, so lookup by displayed text must
     * compare deviceName, not name.
     */
    TRONS_MIRTUNE_Q20(19, "Tronsmart Sounfii Q20"),
    TRONS_MIRTUNE_Q20s(20, "Tronsmart Sounfii Q20S"),
    TRONS_HALO_300(21, "Tronsmart Halo 300")
}
