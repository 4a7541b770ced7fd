/*
 * The presenter reaches the view through setPresenter, and onAppInfoLoaded may receive null.
 */
package com.renletra.tronsmart.contract

import com.renletra.tronsmart.http.commons.entities.response.APPInfo

/**
 * The home screen, told the result of the app update check.
 */
interface HomeView {
    fun setPresenter(presenter: HomePresenter)
    fun onCheckFinished()
    fun onAppInfoLoaded(latest: APPInfo?)
}
