// Stand-in for the GAIA Client core library's QTIL feature list, holding the vendor features the earbuds
// offer; value is the feature number carried in each GAIA command id.
package com.qualcomm.qti.gaiaclient.core.gaia.qtil.data

enum class QTILFeature(val value: Int) {
    STATUE(0x20), TOUCH(0x21), ANC_CONTROL(0x22), EQ(0x23);

    companion object {
        fun of(value: Int): QTILFeature? = values().firstOrNull { it.value == value }
    }
}
