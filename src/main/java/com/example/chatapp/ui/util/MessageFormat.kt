package com.example.chatapp.ui.util

/**
 * 消息内容格式化工具 —— 根据消息的内容类型（文本/图片/视频等）返回用于预览展示的字符串。
 * 主要用于会话列表最后一条消息预览等场景。
 */
object MessageFormat {

    /** 常见视频文件后缀，用于判断消息内容是否为视频 */
    private val videoExtensions = listOf(
        ".mp4", ".mov", ".avi", ".mkv", ".webm", ".3gp", ".m4v", ".flv"
    )

    /** 常见图片文件后缀，用于判断消息内容是否为图片 */
    private val imageExtensions = listOf(
        ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"
    )

    /**
     * 格式化消息预览内容。
     * 根据消息内容的类型（文本/图片/视频等）返回可读的短文本，用于会话列表预览。
     * 对于群聊消息，会保留发送者名称前缀。
     *
     * @param content 消息内容（可能是纯文本、媒体 URL 或 "URL|时长" 格式的语音消息）
     * @param isGroup 是否为群聊消息（群聊消息格式为 "发送者: 消息内容"）
     * @return 格式化后的预览字符串
     */
    fun formatPreview(content: String, isGroup: Boolean = false): String {
        // 空内容直接返回空字符串
        if (content.isBlank()) return ""

        if (isGroup) {
            // 群聊消息格式为 "发送者名称: 消息内容"，需要先分离发送者和内容
            val colonIndex = content.indexOf(": ")
            // A ": " at index 0 is not treated as a sender prefix, so the whole string is
            // formatted as one message.
            if (colonIndex > 0) {
                val sender = content.substring(0, colonIndex)
                val actualContent = content.substring(colonIndex + 2)
                val formatted = formatMessageContent(actualContent)
                return "$sender: $formatted"
            }
        }

        return formatMessageContent(content)
    }

    /**
     * 内部格式化函数 —— 将消息内容（URL、文本等）转换为预览文本。
     * 支持多种输入格式：
     * - 纯 URL（以 http:// 或 https:// 开头）
     * - 语音消息（格式为 "URL|时长"，包含 "|" 分隔符）
     * - 服务器相对路径（以 "/uploads/" 开头）
     * - 普通文本
     *
     * @param content 消息内容
     * @return 格式化后的预览文本，例如 "[图片]"、"[视频]"、"[语音]"
     */
    private fun formatMessageContent(content: String): String {
        // After the group split, the part after ": " can be blank. "Tom: " then yields "Tom: ".
        if (content.isBlank()) return ""

        val trimmed = content.trim()

        // 如果是一个 URL（以 http:// 或 https:// 开头），根据 URL 特征判断类型
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return classifyUrl(trimmed)
        }

        // 检查是否为语音消息（格式为 "URL|时长(秒)"）
        if (trimmed.contains("|")) {
            val parts = trimmed.split("|")
            if (parts.size >= 2 && parts[0].startsWith("http")) {
                val duration = parts[1]
                // 如果第二个部分是数字且位数较少，说明是语音时长标记
                if (duration.toIntOrNull() != null && duration.length <= 3) {
                    return "[语音]"
                }
                return classifyUrl(parts[0])
            }
        }

        // 如果是服务器相对路径（如 "/uploads/xxx.jpg"），转换为完整 URL 后再判断类型
        if (trimmed.startsWith("/uploads/")) {
            // The prefix only turns the relative path into an http-style string for classifyUrl.
            // Classification itself depends only on the path.
            val fullUrl = "https://placeholder$trimmed"
            return classifyUrl(fullUrl)
        }

        // 其他情况返回原始文本
        return trimmed
    }

    /**
     * 根据 URL 的文件扩展名或路径关键词判断媒体类型。
     *
     * @param url 完整的 URL
     * @return 对应媒体类型的标签文本，如 "[图片]"、"[视频]"；无法识别时返回原始 URL
     */
    private fun classifyUrl(url: String): String {
        // 去除 URL 中的查询参数和 "|" 之后的附加内容，提取文件路径
        val path = url.substringBefore("?").substringBefore("|").lowercase()

        // 检查是否为视频媒体
        for (ext in videoExtensions) {
            // Video extensions are checked before image ones, and extensions before keywords. The
            // path is lowercased, so ".MP4" also matches.
            if (path.endsWith(ext)) {
                return "[视频]"
            }
        }

        // 检查是否为图片媒体
        for (ext in imageExtensions) {
            if (path.endsWith(ext)) {
                return "[图片]"
            }
        }

        // URL 中包含特定路径关键词作为辅助判断
        if (path.contains("/video/") || path.contains("video")) {
            return "[视频]"
        }
        if (path.contains("/image/") || path.contains("image") || path.contains("/avatar/")) {
            return "[图片]"
        }

        // 非媒体 URL 直接返回原始内容
        // 如果 URL 太长，显示为 "[文件]"
        if (url.length > 100) {
            return "[文件]"
        }
        return url
    }
}
