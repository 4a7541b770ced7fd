/*
 * Holds the server addresses that the app requests and builds document addresses for the current
 * language. The firmware lookups differ only in their secretId query value. The UserDocs, terms
 * and privacy constants end in a lang= parameter, and the getter functions fill it from
 * App.language each time they run.
 */
package com.renletra.tronsmart.http

import com.renletra.tronsmart.App

const val HOST = "https://s.vendor.example"

/**
 * 版本的获取
 */
const val VERSION = "https://s.vendor.example/api/versions/last"

/**
 * 版本的获取
 */
const val UPGRADE = "https://s.vendor.example/api/firmware/last?secretId=0x134567"

/**
 * apollo 版本的获取
 */
const val UPGRADE_APOLLO = "https://s.vendor.example/api/firmware/last?secretId=0x124567"

/**
 * apollo air 版本的获取
 */
const val UPGRADE_APOLLO_AIR = "https://s.vendor.example/api/firmware/last?secretId=0x154567"

/**
 * apollo air plus 版本的获取
 */
const val UPGRADE_APOLLO_AIR_PLUSH = "https://s.vendor.example/api/firmware/last?secretId=0x184567"

/**
 * studio 版本的获取
 */
const val UPGRADE_STUDIO = "https://s.vendor.example/api/firmware/last?secretId=0x174567"

/**
 * 获取服务器上支持的语言
 */
const val APP_LANGUAGE = "https://s.vendor.example/api/Languages/all"

/**
 * 获取APP版本信息
 */
const val APP_UPDATE = "https://s.vendor.example/api/versions/last"
/**
 * These endpoints carry no query of their own. InfoMode adds parameters through HttpHelper or
 * sends a request body.
 */
const val APP_FAQ = "https://s.vendor.example/api/v1/FAQ"
const val APP_FAQ_DEVICE = "https://s.vendor.example/api/DeviceInfo/Model/All"
const val APP_GET_DEVICE = "https://s.vendor.example/api/DeviceInfo/GetSerialNumber"
const val APP_OTA_LOG = "https://s.vendor.example/api/OTALog"
const val APP_CONNECT_LOG = "https://s.vendor.example/api/LinkLog"
/**
 * Each UserDocs address ends with lang=, so the bare constant is incomplete. The matching getter
 * below appends the language code.
 */
const val APP_USER_MANUAL = "https://s.vendor.example/UserDocs/0x134567?lang="
const val APP_USER_APOLLO = "https://s.vendor.example/UserDocs/0x124567?lang="
const val APP_USER_APOLLO_Q10 = "https://s.vendor.example/UserDocs/0x143456?lang="
const val APP_USER_APOLLO_AIR = "https://s.vendor.example/UserDocs/0x154567?lang="
const val APP_USER_Studio = "https://s.vendor.example/UserDocs/0x174567?lang="
const val APP_USER_FORCE2 = "https://s.vendor.example/UserDocs/0x164567?lang="
const val TERMS = "https://s.vendor.example/docs/termsofuse?lang="
const val PRIVACY = "https://s.vendor.example/docs/privacypolicy?lang="

/**
 * Reads App.language at call time, so a language change takes effect on the next address built.
 * The value is appended by plain concatenation with no encoding, so a language of "en" gives TERMS
 * followed by "en".
 */
fun getTerms(): String {
    return TERMS + App.language
}

fun getPrivacy(): String {
    return PRIVACY + App.language
}

/**
 * The manual getters follow the same pattern, each pairing one APP_USER constant with
 * App.language.
 */
fun getForce2UserManual(): String {
    return APP_USER_FORCE2 + App.language
}
fun getStudioUserManual(): String {
    return APP_USER_Studio + App.language
}
fun getApolloAirUserManual(): String {
    return APP_USER_APOLLO_AIR + App.language
}
fun getApolloQ10UserManual(): String {
    return APP_USER_APOLLO_Q10 + App.language
}
fun getApolloUserManual(): String {
    return APP_USER_APOLLO + App.language
}
fun getUserManual(): String {
    return APP_USER_MANUAL + App.language
}
