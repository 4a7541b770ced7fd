// Stand-in for the GAIA Client core library's upgrade records: the options an upgrade starts with, what it
// reports as it goes (progress, a confirmation the earbuds ask for, its end), the chunk size and errors.
package com.qualcomm.qti.gaiaclient.core.upgrade.data

import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions
import com.qualcomm.qti.libraries.upgrade.data.EndType

/**
 * rwcp and lengthExtension choose GATT transports and mean nothing over RFCOMM; acknowledged makes the upload
 * wait for the earbuds' answer to each chunk; chunkSize is the most file bytes one packet carries.
 */
class UpgradeOptions(val rwcp: Boolean, val lengthExtension: Boolean, val acknowledged: Boolean, val chunkSize: Int)

enum class UpgradeInfoType { STATE, UPLOAD_PROGRESS, CONFIRMATION, END }

/** The earbuds' codes are the ordinals. */
enum class UpgradeConfirmation { IN_PROGRESS, TRANSFER_COMPLETE, COMMIT }

enum class ChunkSizeType { AVAILABLE }

class UpgradeProgress(
        val type: UpgradeInfoType,
        val progressValue: Double = 0.0,
        val confirmation: UpgradeConfirmation? = null,
        val options: Array<ConfirmationOptions> = emptyArray(),
        val endType: EndType? = null
)

class UpgradeError(val code: Int) {
    override fun toString() = "UpgradeError($code)"
}
