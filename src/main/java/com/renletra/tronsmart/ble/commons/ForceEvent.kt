/*
 * Wraps a single string payload, named data, with no other fields.
 */
package com.renletra.tronsmart.ble.commons

class ForceEvent(var data: String)
