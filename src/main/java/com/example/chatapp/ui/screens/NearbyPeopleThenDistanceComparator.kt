package com.example.chatapp.ui.screens

import kotlin.comparisons.compareValues

/**
 * Uses the base comparator first, then the second Triple value ascending.
 */
class NearbyPeopleThenDistanceComparator<T>(
    private val base: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = base.compare(a, b)
        return if (primary != 0) primary
        else {
            // Reached only on base ties. A null second value sorts first; a non-Comparable one
            // throws ClassCastException.
            val da = (a as Triple<*, *, *>).second as Comparable<*>?
            val db = (b as Triple<*, *, *>).second as Comparable<*>?
            compareValues(da, db)
        }
    }
}
