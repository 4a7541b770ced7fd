/*
 * Holds an upgrade state code and a progress value that defaults to 0.
 */
package com.renletra.tronsmart.ble.commons

class AirUpgradeEvent(
        var state: Int,
        var progress: Int = 0
)
