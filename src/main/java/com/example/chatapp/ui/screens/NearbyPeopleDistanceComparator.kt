package com.example.chatapp.ui.screens

import kotlin.comparisons.compareValues

/**
 * Compares by distance ascending (closest first).
 * Elements are Triple<*, Double, *>, the second value being the distance.
 */
class NearbyPeopleDistanceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val da = (a as Triple<*, Double, *>).second
        val db = (b as Triple<*, Double, *>).second
        // Uses Double.compareTo ordering: NaN sorts after every distance, and -0.0 before 0.0.
        return compareValues(da, db)
    }
}
