/*
 * Fetches the app info from the server once per start() and sends the outcome to the view: success
 * passes the payload's data to onAppInfoLoaded, and failure drops its code and message and calls
 * onCheckFinished.
 */
package com.renletra.tronsmart.contract.presenter

import com.renletra.tronsmart.contract.HomePresenter
import com.renletra.tronsmart.contract.HomeView
import com.renletra.tronsmart.http.commons.entities.response.APPInfo
import com.renletra.tronsmart.http.commons.entities.response.base.BaseInfo
import com.renletra.tronsmart.http.mode.getAppInfo
import com.renletra.tronsmart.http.proxy.HttpCallBack

/**
 * Registers itself with the view; start() loads the latest app version, a failure ends the check.
 */
class HomePresenterImpl(private val view: HomeView) : HomePresenter {
    init {
        view.setPresenter(this)
    }

    override fun start() {
        getAppInfo("HomePresenterImpl", object : HttpCallBack<BaseInfo<APPInfo>>() {
            override fun onSuccess(result: BaseInfo<APPInfo>) {
                // On success only onAppInfoLoaded is called from here, not onCheckFinished.
                view.onAppInfoLoaded(result.data)
            }

            override fun onFailure(code: Int, msg: String?) {
                view.onCheckFinished()
            }
        })
    }
}
