/*
 * Holds the fixed list of language codes the app offers, each paired with the locale string that
 * LocaleUtil reads.
 */
package com.renletra.tronsmart.util.language

/**
 * The languages the app offers: the server's language code (stored under key_language, sent as
 * LanguageCode and ?lang=) and the Android locale it stands for.
 */
object SupportLanguageUtil {

    /**
     * linkedMapOf keeps insertion order, so languageCodes and both getters list "en" first and
     * "zh-CN" last. The value "zh_CN" uses an underscore, which LocaleUtil turns into a hyphen.
     */
    private val supportLanguages = linkedMapOf(
        "en" to "en",
        "de" to "de",
        "fr" to "fr",
        "es" to "es",
        "it" to "it",
        "ja" to "ja",
        "ru" to "ru",
        "zh-CN" to "zh_CN"
    )

    /** The codes offered when the server's list has not been loaded yet. */
    val languageCodes: List<String>
        get() = supportLanguages.keys.toList()

    fun getSupportLanguageMap(): Map<String, String> = supportLanguages

    fun getLanguageMap(): Map<String, String> = getSupportLanguageMap()
}
