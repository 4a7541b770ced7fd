// Stand-in for the upgrade library's answer options to an upgrade confirmation and its end types; the
// earbuds' codes are the ordinals.
package com.qualcomm.qti.libraries.upgrade.data

enum class ConfirmationOptions { CONFIRM, INTERACTIVE_COMMIT, ABORT }

enum class EndType { COMPLETE, ABORTED }
