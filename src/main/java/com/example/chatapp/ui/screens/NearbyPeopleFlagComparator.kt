package com.example.chatapp.ui.screens

import kotlin.comparisons.compareValues

/**
 * Moves flagged users to the bottom of the list.
 * Elements are Triple<*, Double, Boolean>, the third value being the flag.
 */
class NearbyPeopleFlagComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aFlagged = (a as Triple<*, Double, Boolean>).third
        val bFlagged = (b as Triple<*, Double, Boolean>).third
        // Swapping arguments undoes the negation: false sorts before true, and equal flags give 0.
        return compareValues(!bFlagged, !aFlagged) // flagged users go last
    }
}
