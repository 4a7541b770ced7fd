/*
 * Pairs a Studio command string with its data string, both kept as text.
 */
package com.renletra.tronsmart.ble.commons

class StudioEvent(var command: String, var data: String)
