package com.renletra.tronsmart

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
