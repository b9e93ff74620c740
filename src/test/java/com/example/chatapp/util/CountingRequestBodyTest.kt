/*
 * Wraps a 200 000-byte body in CountingRequestBody, writes it to an okio Buffer, and checks that
 * bytes and content type pass through unchanged.
 */
package com.example.chatapp.util

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Upload progress: every byte reaches the sink and the reported progress climbs to 1. */
class CountingRequestBodyTest {
    @Test
    fun writesAllBytesAndReportsProgressUpToOne() {
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val progress = mutableListOf<Float>()
        val body = CountingRequestBody(bytes.toRequestBody("image/jpeg".toMediaType()), progress::add)
        val sink = Buffer()
        body.writeTo(sink)
        assertArrayEquals(bytes, sink.readByteArray())
        assertEquals("image/jpeg", body.contentType().toString())
        // Each adjacent pair of reports must not decrease, and the last report must equal 1.
        assertTrue(progress.zipWithNext().all { (a, b) -> b >= a })
        assertEquals(1f, progress.last(), 0.0001f)
    }
}
