/*
 * Switches the app's language by building a Locale and writing it into the resource configuration
 * of both the given context and the application context, so strings loaded through either one
 * follow it.
 */
package com.renletra.tronsmart.util.locale

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Puts the app in a language: "en", "zh_CN" and "zh-CN" are all read; an empty or missing value means
 * the phone's own language.
 */
object LocaleUtil {

    fun setLanguage(context: Context, language: String) {
        val locale = if (language.isEmpty()) {
            Resources.getSystem().configuration.locales[0]
        } else {
            // "zh_CN" becomes "zh-CN", a language tag for Chinese with region CN. Codes without an
            // underscore pass through unchanged.
            Locale.forLanguageTag(language.replace('_', '-'))
        }
        // Also changes the JVM-wide default, which formatting without an explicit locale uses.
        Locale.setDefault(locale)
        apply(context, locale)
        apply(context.applicationContext, locale)
    }

    /** The choice is already stored by the caller; this applies it. */
    fun switchLanguage(context: Context, language: String?) = setLanguage(context, language ?: "")

    @Suppress("DEPRECATION")
    private fun apply(context: Context, locale: Locale) {
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
