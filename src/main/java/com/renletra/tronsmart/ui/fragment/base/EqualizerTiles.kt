/*
 * Maps the eight EQ mode numbers to their tile and its two backgrounds. showEqMode moves the
 * highlight from one mode to another within a given root, and callers keep the returned mode to
 * pass back as current next time.
 */
package com.renletra.tronsmart.ui.fragment.base

import android.view.View
import com.renletra.tronsmart.R

/**
 * The eight tiles of fragment_equalizer as the EQ pages number the modes (0 to 7, the Air's order):
 * tile id, normal and selected background.
 */
val EQ_TILES = arrayOf(
    intArrayOf(R.id.rl_default, R.drawable.ic_default, R.drawable.ic_default_select),
    intArrayOf(R.id.rl_original, R.drawable.ic_original, R.drawable.ic_original_select),
    intArrayOf(R.id.rl_deep, R.drawable.ic_deep_bass, R.drawable.ic_deep_bass_select),
    intArrayOf(R.id.rl_3d, R.drawable.ic_3d, R.drawable.ic_3d_select),
    intArrayOf(R.id.rl_hifi, R.drawable.ic_hifi, R.drawable.ic_hifi_select),
    intArrayOf(R.id.rl_classical, R.drawable.ic_classical, R.drawable.ic_classical_select),
    intArrayOf(R.id.rl_vocal, R.drawable.ic_vocal, R.drawable.ic_vocal_select),
    intArrayOf(R.id.rl_rock, R.drawable.ic_rock, R.drawable.ic_rock_select)
)

/**
 * Restores the tile of [current] in [root], then highlights the tile of [mode]; an unknown mode highlights
 * none. Returns the mode now shown ([current] when there is no view yet).
 */
fun showEqMode(root: View?, current: Int, mode: Int): Int {
    // With no root nothing changes and current is returned, so the next call still restores the
    // right tile.
    root ?: return current
    // Example: current 2 and mode 5 set rl_deep back to ic_deep_bass and rl_classical to
    // ic_classical_select, then return 5; mode 9 only restores rl_deep and returns 9.
    if (current in EQ_TILES.indices) root.findViewById<View>(EQ_TILES[current][0]).setBackgroundResource(EQ_TILES[current][1])
    if (mode in EQ_TILES.indices) root.findViewById<View>(EQ_TILES[mode][0]).setBackgroundResource(EQ_TILES[mode][2])
    return mode
}
