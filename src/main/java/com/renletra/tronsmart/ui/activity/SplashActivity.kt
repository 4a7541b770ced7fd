/*
 * Sets full screen and applies the saved language. It then opens HomeActivity or EntryActivity
 * based on the key_first_open flag, finishing itself either way.
 */
package com.renletra.tronsmart.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.renletra.common.base.activity.BaseActivity
import com.renletra.tronsmart.utils.DeviceUtils
import com.renletra.tronsmart.util.locale.LocaleUtil
import com.renletra.tronsmart.R
import com.renletra.tronsmart.util.language.SupportLanguageUtil

class SplashActivity : BaseActivity {

    constructor() : super(R.layout.activity_splash, statusBarColor = 0, immersive = true)

    @SuppressLint("CheckResult")
    override fun initView() {
        DeviceUtils.setFullScreen(this)
        // The stored language key is looked up in the supported-language map. When no entry
        // matches, LocaleUtil receives an empty string.
        LocaleUtil.setLanguage(this, SupportLanguageUtil.getLanguageMap()[getSharedPreferences("shared_ble_file", Context.MODE_PRIVATE).getString("key_language", "")] ?: "")
        if (!getSharedPreferences("shared_ble_file",Context.MODE_PRIVATE).getBoolean("key_first_open",true)){
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }else{
            startActivity(Intent(this, EntryActivity::class.java))
            finish()
        }

    }

}
