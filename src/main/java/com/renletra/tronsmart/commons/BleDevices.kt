/*
 * Holds a mutable list of CardItem entries as a single value.
 */
package com.renletra.tronsmart.commons

import com.renletra.tronsmart.widget.viewpagercard.CardItem

class BleDevices(val devices: ArrayList<CardItem>)
