package com.example.chatapp.ui.screens

import com.example.chatapp.network.dto.NearbyUserDTO

/**
 * Cache for nearby users
 * Cache is valid for 5 minutes
 */
object NearbyCache {
    /**
     * Cache validity period in milliseconds
     */
    private const val CACHE_VALIDITY = 5 * 60 * 1000L
    
    /**
     * List of nearby users
     */
    @Volatile var users: List<NearbyUserDTO> = emptyList()
        private set
    
    /**
     * Latitude when the cache was populated
     */
    @Volatile var lat: Double = 0.0
        private set
    
    /**
     * Longitude when the cache was populated
     */
    @Volatile var lng: Double = 0.0
        private set
    
    /**
     * Timestamp when the cache was populated
     */
    @Volatile var timestamp: Long = 0L
        private set
    
    /**
     * Updates the cache with new nearby users data.
     * 
     * @param newUsers The list of nearby users
     * @param latitude The latitude when the data was fetched
     * @param longitude The longitude when the data was fetched
     */
    fun update(newUsers: List<NearbyUserDTO>, latitude: Double, longitude: Double) {
        // Each field is volatile on its own, but the four writes are not atomic together, so a
        // reader may see a mix of old and new values.
        users = newUsers
        lat = latitude
        lng = longitude
        timestamp = System.currentTimeMillis()
    }
    
    /**
     * Checks if the cache is expired.
     * 
     * @return true if cache is older than CACHE_VALIDITY
     */
    fun isExpired(): Boolean {
        // A cache filled at 1,000,000 ms is still valid at exactly 1,300,000 ms and expires only
        // after that.
        return System.currentTimeMillis() - timestamp > CACHE_VALIDITY
    }
    
    /**
     * Checks if the cache contains valid (non-empty, non-expired) data.
     * 
     * @return true if cache has users and is not expired
     */
    fun hasValidCache(): Boolean {
        // An empty list never counts as valid, even when it was just stored.
        return users.isNotEmpty() && !isExpired()
    }
    
    /**
     * Clears the cache.
     */
    fun clear() {
        // lat and lng keep their last values; a timestamp of 0 makes isExpired true.
        users = emptyList()
        timestamp = 0L
    }
}
