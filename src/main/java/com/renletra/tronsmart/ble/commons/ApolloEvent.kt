/*
 * Holds a command id and payload bytes, with state defaulting to true and notify to false.
 */
package com.renletra.tronsmart.ble.commons

class ApolloEvent(var commands: Int,
                  var data: ByteArray,
                  var state: Boolean = true,
                  var notify: Boolean = false)
