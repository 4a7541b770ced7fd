package com.renletra.tronsmart.widget.viewpagercard

/**
 * status picks the logo and texts the card adapters bind; time feeds the last-connect text.
 */
class CardItem(val name: String, var time: Long, val status: Int) {
    //0:spunky beat, 1:APOLLO
}
