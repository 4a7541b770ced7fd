package com.renletra.tronsmart

import android.app.Application
import com.qualcomm.qti.gaiaclient.core.GaiaClientService
import com.renletra.tronsmart.ble.gaia.GaiaBleController

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        GaiaClientService.prepare(this)
        GaiaBleController.instance.init()
    }
}
