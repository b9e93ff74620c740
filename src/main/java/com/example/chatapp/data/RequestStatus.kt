/*
 * Three states a request can take: pending, accepted or rejected.
 */
package com.example.chatapp.data

enum class RequestStatus {
    PENDING,
    ACCEPTED,
    REJECTED
}
