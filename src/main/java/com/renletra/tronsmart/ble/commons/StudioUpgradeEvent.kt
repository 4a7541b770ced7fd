/*
 * Holds a Studio upgrade state code and a progress value that defaults to 0.
 */
package com.renletra.tronsmart.ble.commons

class StudioUpgradeEvent(
        var state: Int,
        var progress: Int = 0
)
