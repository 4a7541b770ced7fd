/*
 * A single call, start, begins the version check.
 */
package com.renletra.tronsmart.contract

/**
 * Asks the server for the latest app version.
 */
interface HomePresenter {
    fun start()
}
