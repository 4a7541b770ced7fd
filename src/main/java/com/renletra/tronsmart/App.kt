/*
 * Sets up process-wide state at app start. It stores itself for static access, tracks every live
 * screen through lifecycle callbacks, and picks the app language and locale. It then initialises
 * the HTTP helper, the BLE manager, the Gaia client and GaiaBleController, in that order. The
 * companion gives code without a Context the instance, the context and the chosen language, and
 * finishAllExcept walks the tracked screens.
 */
package com.renletra.tronsmart

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.renletra.tronsmart.ble.fastble.BleManager
import com.renletra.tronsmart.commons.KEY_LANGUAGE
import com.renletra.tronsmart.commons.SHARED_PREFERENCES_FILE_NAME
import com.renletra.tronsmart.util.language.SupportLanguageUtil
import com.renletra.tronsmart.util.locale.LocaleUtil
import java.util.Locale
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.renletra.tronsmart.ble.gaia.GaiaBleController
import com.renletra.tronsmart.http.proxy.HttpHelper
import com.renletra.tronsmart.http.retrofit.RetrofitProcessor

class App : Application() {

    /** Live screens, oldest first. */
    private val activities = ArrayList<Activity>()

    override fun onCreate() {
        super.onCreate()
        // Set first, so the init code below can already call getInstance or getContext. Reading it
        // before App.onCreate throws UninitializedPropertyAccessException.
        instance = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        initLanguage()
        HttpHelper.obtain().init(RetrofitProcessor(this))
        BleManager.getInstance().init(this)
        GaiaClientService.prepare(this)
        GaiaBleController.instance.init()
    }

    /**
     * The language code the user chose (LanguageActivity stores it under key_language); without one,
     * the supported code of the phone's language, else English. The app's locale follows it.
     */
    private fun initLanguage() {
        val saved = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        val supported = SupportLanguageUtil.getSupportLanguageMap()
        // Example: with nothing saved and a phone locale of pt-BR, an entry valued "pt_BR" becomes
        // "pt-BR" and matches exactly. With pt-PT the exact pass finds nothing, and the second
        // pass takes the first value starting with "pt". Which entry is first depends on the map's
        // iteration order.
        language = if (!saved.isNullOrEmpty()) saved else {
            val system = Locale.getDefault()
            supported.entries.firstOrNull { Locale.forLanguageTag(it.value.replace('_', '-')) == system }?.key
                ?: supported.entries.firstOrNull { it.value.startsWith(system.language) }?.key
                ?: "en"
        }
        // A code that is missing from the map, whether saved or the "en" fallback, leaves the
        // locale unchanged, but language still keeps that code.
        supported[language]?.let { LocaleUtil.setLanguage(this, it) }
    }

    companion object {

        private lateinit var instance: App

        /** Language code of the server's texts and pages. */
        @JvmStatic
        var language: String = "en"

        /** Whether BleController keeps the last connected device after a drop. */
        @JvmStatic
        var keepConnectBle: Boolean = false

        @JvmStatic
        fun getInstance(): App = instance

        @JvmStatic
        fun getContext(): Context = instance.applicationContext

        @JvmStatic
        @get:JvmName("contextValue")
        val context: Context
            get() = getContext()

        /** Closes every screen that is not of the given class. */
        @JvmStatic
        fun finishAllExcept(keep: Class<*>) {
            // Iterates over a copy, so screens that are removed from the list as they are
            // destroyed do not disturb the loop.
            ArrayList(instance.activities).forEach {
                // isInstance also keeps subclasses of keep.
                if (!keep.isInstance(it)) it.finish()
            }
        }
    }
}
