package com.example.chatapp.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

/**
 * 计数请求体，用于 OkHttp 上传进度的实时监控。
 * 包装原始 RequestBody，通过 CountingSink 拦截数据写入过程，
 * 计算已上传字节数与总字节数的比例，并通过 onProgress 回调通知进度。
 *
 * @param delegate 被包装的原始 RequestBody
 * @param onProgress 进度回调函数，参数为 0~1 之间的进度值
 */
class CountingRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Float) -> Unit
) : RequestBody() {

    /** 返回原始请求体的 MIME 类型 */
    override fun contentType(): MediaType? = delegate.contentType()

    /** 返回原始请求体的内容长度（字节） */
    override fun contentLength(): Long = delegate.contentLength()

    /**
     * 将请求体的内容写入数据接收器（sink）。
     * 通过 CountingSink 包装原始 sink，在每次写入时拦截数据量并更新进度。
     * 注意：调用 flush() 确保所有缓冲区数据被写入底层输出流。
     */
    override fun writeTo(sink: BufferedSink) {
        // 使用 CountingSink 包装原始 sink，以拦截写入操作
        val countingSink = CountingSink(sink, contentLength(), onProgress)
        // Buffering batches the delegate's many small writes into segment-sized writes.
        // CountingSink therefore sees fewer, larger chunks.
        val bufferedSink = countingSink.buffer()
        delegate.writeTo(bufferedSink)
        // Without flush, bytes still held in bufferedSink never reach sink and the final progress
        // goes unreported. The sink is flushed rather than closed because closing would also close
        // sink.
        bufferedSink.flush()
    }
}
