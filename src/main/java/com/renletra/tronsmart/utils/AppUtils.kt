/*
 * loadConfig always returns an empty map and applyConfig ignores its argument, so neither call
 * touches any storage.
 */
package com.renletra.tronsmart.utils

/**
 * The app's runtime settings. The app keeps none today, so a loaded configuration is empty and
 * applying it changes nothing.
 */
object AppUtils {

    fun loadConfig(): Map<String, Any?> = emptyMap()

    fun applyConfig(config: Map<String, Any?>) {}
}
