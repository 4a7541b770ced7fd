package com.renletra.tronsmart.commons

/**
 * 保存在sharePreference的名称
 */
const val SHARED_PREFERENCES_FILE_NAME = "shared_ble_file"
/**
 * 保存首次开机的key
 */
const val KEY_FIRST_OPEN = "key_first_open"

/**
 * 是否开启force2的均衡器
 */
const val KEY_FORCE2_EQ = "key_force2_eq"

/**
 * 开启force2
 */
const val KEY_FORCE2_STATUS = "key_force2_status"

/**
 * 当前已经连接的设备
 */
const val KEY_BLE_DEVICE = "key_ble_device"

/**
 * 语言的key
 */
const val KEY_LANGUAGE = "key_language"


/**
 * 当前服务器支持的语言列表
 */
const val KEY_LANGUAGE_LIST = "key_language_list"

/**
 * 忽略更新的key
 */
const val IGNORE_UPDATES = "ignore_updates_"
