package com.example.chatapp.util

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

/**
 * 计数数据接收器，包装 BufferedSink 以追踪写入的字节数。
 * 每次数据写入后累加字节数，计算进度百分比，并通过回调通知调用者。
 *
 * 为避免频繁回调带来性能开销，此类实现了节流机制：
 * 仅在进度变化超过 1%、距离上次更新超过 100ms 或写入完成时才触发回调。
 *
 * @param delegate 被包装的底层 BufferedSink
 * @param contentLength 总内容长度（字节），用于计算进度百分比
 * @param onProgress 进度回调函数，参数为 0~1 之间的进度值
 */
class CountingSink(
    delegate: BufferedSink,
    private val contentLength: Long,
    private val onProgress: (Float) -> Unit
) : ForwardingSink(delegate) {

    /** 已写入的总字节数 */
    private var bytesWritten: Long = 0
    /** 上一次回调的进度值，用于判断进度变化量 */
    private var lastProgress: Float = 0f
    /** 上一次回调的时间戳（毫秒），用于节流控制 */
    private var lastUpdateTime: Long = 0

    /**
     * 重写 write 方法，在每次写入数据后更新进度。
     * 调用 super.write() 执行实际写入，然后根据字节数计算进度，
     * 采用节流机制避免过于频繁的回调。
     *
     * @param source 要写入的数据缓冲区
     * @param byteCount 本次要写入的字节数
     */
    override fun write(source: Buffer, byteCount: Long) {
        // Bytes are counted only after super.write returns, so a write that throws is not counted.
        super.write(source, byteCount)
        bytesWritten += byteCount
        // contentLength is -1 when unknown, or may be 0. Either way no progress is reported, and
        // division by zero is avoided.
        if (contentLength > 0) {
            // 计算当前进度（0~1）
            val progress = bytesWritten.toFloat() / contentLength.toFloat()
            val now = System.currentTimeMillis()
            // 节流控制：仅在进度增长超过 1%、距离上次更新超过 100ms 或写入完成时才触发回调，
            // 避免频繁调用导致的 UI 刷新性能问题
            if (progress - lastProgress >= 0.01f || now - lastUpdateTime >= 100 || bytesWritten >= contentLength) {
                lastProgress = progress
                lastUpdateTime = now
                onProgress(progress)
            }
        }
    }
}
