/*
 * Wraps one integer code that describes the connection outcome.
 */
package com.renletra.tronsmart.ble.commons

class ConnectEvent(var connectSuccess: Int)
