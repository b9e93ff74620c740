package com.example.chatapp.ui.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 时间格式化工具 —— 将消息的发送时间格式化为人类可读的本地时间字符串。
 *
 * 支持完整日期时间与仅时间两种格式的解析，并可将毫秒时间戳格式化为字符串。
 * 所有输出均使用设备本地时区。
 */
object TimeFormat {
    /** 当前系统的本地时区，用于时间格式化 */
    private val localTimeZone = TimeZone.getDefault()

    /** 完整日期时间格式化器（yyyy-MM-dd HH:mm:ss），使用本地时区 */
    private val fullFormatLocal = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply {
        // localTimeZone is read once when the object initialises, and every formatter here shares
        // it.
        timeZone = localTimeZone
    }

    /** 仅时间格式化器（HH:mm），使用本地时区 */
    private val timeFormatLocal = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = localTimeZone
    }

    /** 月日时间格式化器（MM-dd HH:mm），用于显示当年消息 */
    private val monthDayTimeFormatLocal = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).apply {
        timeZone = localTimeZone
    }

    /** 完整年月日时间格式化器，用于显示非当年消息 */
    private val yearMonthDayTimeFormatLocal = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply {
        timeZone = localTimeZone
    }

    /** 仅日期格式化器（yyyy-MM-dd） */
    private val dateOnlyFormatLocal = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
        timeZone = localTimeZone
    }

    /**
     * 解析消息的发送时间字符串。
     * 支持两种输入格式：
     * - 完整日期时间："yyyy-MM-dd HH:mm:ss"
     * - 仅时间："HH:mm"（此时会使用当前日期补充年月日）
     *
     * @param sendTime 消息的发送时间字符串
     * @return 解析后的 Date 对象，解析失败时返回 null
     */
    fun parseTime(sendTime: String): Date? {
        if (sendTime.isBlank()) return null
        // 首先尝试完整日期时间格式解析
        return try {
            // parse throws on text that does not match, which drops into the time-only attempt. A
            // blank string never gets this far.
            fullFormatLocal.parse(sendTime)
        } catch (_: Exception) {
            // 完整格式解析失败时，尝试仅时间格式（如 "HH:mm"），
            // 此时使用当前日期补充年月日
            try {
                val timeOnlyFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
                    timeZone = localTimeZone
                }
                // This Calendar starts at the current moment, so only the date part survives. Hour
                // and minute are overwritten below.
                val cal = Calendar.getInstance()
                // A time-only parse yields a Date on the epoch day. Only its hour and minute are
                // copied, so "09:30" becomes today at 09:30:00.000.
                val parsed = timeOnlyFormat.parse(sendTime) ?: return null
                val parsedCal = Calendar.getInstance().apply { time = parsed }
                cal.set(Calendar.HOUR_OF_DAY, parsedCal.get(Calendar.HOUR_OF_DAY))
                cal.set(Calendar.MINUTE, parsedCal.get(Calendar.MINUTE))
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                cal.time
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * 判断两个日期是否属于同一天。
     *
     * @param a 第一个日期
     * @param b 第二个日期
     * @return 如果两个日期在同一年的同一天则返回 true
     */
    fun isSameDay(a: Date, b: Date): Boolean {
        val calA = Calendar.getInstance().apply { time = a }
        val calB = Calendar.getInstance().apply { time = b }
        // The comparison uses YEAR plus DAY_OF_YEAR in the default zone. Matching day numbers in
        // different years are not the same day.
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) &&
                calA.get(Calendar.DAY_OF_YEAR) == calB.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * 判断目标日期是否是"昨天"（相对于当前日期）。
     *
     * @param target 要判断的目标日期
     * @param now 当前日期参考值
     * @return 如果 target 是 now 的前一天则返回 true
     */
    fun isYesterday(target: Date, now: Date = Date()): Boolean {
        val cal = Calendar.getInstance().apply { time = target }
        val nowCal = Calendar.getInstance().apply { time = now }
        // 将目标日期加一天，如果等于今天则说明目标日期是昨天
        val yesterdayCal = Calendar.getInstance().apply {
            time = cal.time
            // add carries into the next year, so Dec 31 plus one day is Jan 1 of the following
            // year. That still matches a "now" of Jan 1.
            add(Calendar.DAY_OF_YEAR, 1)
        }
        return yesterdayCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                yesterdayCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * 判断目标日期是否属于与当前日期相同的年份。
     *
     * @param target 目标日期
     * @param now 当前日期参考值
     * @return 如果目标日期和当前日期在同一年则返回 true
     */
    fun isSameYear(target: Date, now: Date = Date()): Boolean {
        val cal = Calendar.getInstance().apply { time = target }
        val nowCal = Calendar.getInstance().apply { time = now }
        return cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
    }

    /**
     * 获取当前设备时间的完整时间字符串。
     * 格式为 "yyyy-MM-dd HH:mm:ss"，使用本地时区。
     */
    fun nowString(): String {
        return fullFormatLocal.format(Calendar.getInstance().time)
    }

    /**
     * 将 Unix 时间戳（毫秒）转换为格式化的时间字符串。
     * 格式为 "yyyy-MM-dd HH:mm:ss"，使用本地时区。
     *
     * @param timestamp 毫秒级时间戳
     * @return 格式化后的时间字符串
     */
    fun fromTimestamp(timestamp: Long): String {
        return fullFormatLocal.format(Date(timestamp))
    }

    /**
     * 格式化消息之间的时间分隔符。
     * 根据与当前时间的差距显示不同格式：
     *   - 非当年：显示完整日期时间（yyyy-MM-dd HH:mm）
     *   - 当年今日：只显示时间（HH:mm）
     *   - 当年昨日：显示"昨天 HH:mm"
     *   - 当年更早：显示月日时间（MM-dd HH:mm）
     *
     * @param current 待格式化的日期
     * @param previous 上一条消息的时间（暂未使用）
     * @return 人类可读的分隔时间字符串
     */
    fun formatSeparator(current: Date, previous: Date?): String {
        val cur = current
        val now = Date()

        // 非当年消息显示完整日期时间
        if (!isSameYear(cur, now)) {
            // The year check comes first. Viewed on Jan 1, a message from Dec 31 shows the full
            // date, not "昨天".
            return yearMonthDayTimeFormatLocal.format(cur)
        }

        // 当年今日消息只显示时间
        if (isSameDay(cur, now)) {
            return timeFormatLocal.format(cur)
        }

        // 当年昨日消息显示"昨天 HH:mm"
        if (isYesterday(cur, now)) {
            // This branch is reached only within the same year and not today.
            return "昨天 ${timeFormatLocal.format(cur)}"
        }

        // 当年更早的消息显示月日时间
        return monthDayTimeFormatLocal.format(cur)
    }

    /**
     * 格式化为会话列表中的短时间文本。
     * 简化版格式化，适合空间有限的列表展示：
     *   - 今天：显示 HH:mm
     *   - 昨天："昨天"
     *   - 当年：显示 M/d 格式
     *   - 非当年：显示 yyyy/M/d 格式
     *
     * @param sendTime 消息的发送时间字符串
     * @return 简化的时间展示字符串
     */
    fun formatConversationTime(sendTime: String): String {
        // A blank or unparseable time yields an empty string.
        val date = parseTime(sendTime) ?: return ""
        val now = Date()

        // 今天的消息显示具体时间
        return if (isSameDay(date, now)) {
            // Here the yesterday check precedes the year check. Viewed on Jan 1, a message from
            // Dec 31 shows "昨天".
            timeFormatLocal.format(date)
        // 昨天的消息显示"昨天"
        } else if (isYesterday(date, now)) {
            "昨天"
        // 当年消息显示月/日
        } else if (isSameYear(date, now)) {
            // Calendar.MONTH is zero-based, hence the +1 below. March 5 shows as "3/5".
            val cal = Calendar.getInstance().apply { time = date }
            "${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
        // 非当年消息显示年/月/日
        } else {
            val cal = Calendar.getInstance().apply { time = date }
            "${cal.get(Calendar.YEAR)}/${cal.get(Calendar.MONTH) + 1}/${cal.get(Calendar.DAY_OF_MONTH)}"
        }
    }
}
