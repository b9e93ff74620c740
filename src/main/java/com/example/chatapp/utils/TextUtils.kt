/*
 * Measures and trims text in units where a character in isChineseChar's ranges costs one and any
 * other character costs a half, rounded up. calculateChineseUnits counts units,
 * truncateByNameLimit keeps the longest prefix within 12 units, and calculateChineseLength counts
 * plain chars.
 */
package com.example.chatapp.utils

object TextUtils {

    fun calculateChineseLength(text: String): Int {
        var hanziCount = 0

        // Every character counts once, Chinese or not
        for (char in text) {
            if (isChineseChar(char)) {
                hanziCount++
            } else {
                hanziCount++
            }
        }

        return hanziCount
    }

    fun calculateChineseUnits(text: String): Int {
        var chineseUnits = 0
        var englishCount = 0

        for (char in text) {
            if (isChineseChar(char)) {
                chineseUnits++
            } else {
                englishCount++
                if (englishCount >= 2) {
                    chineseUnits++
                    englishCount = 0
                }
            }
        }

        // A leftover unpaired character rounds up, so "ab中c" gives 1 + 1 + 1 = 3.
        if (englishCount > 0) {
            chineseUnits++
        }

        return chineseUnits
    }

    fun truncateByNameLimit(text: String): String {
        val maxChineseUnits = 12
        var currentChineseUnits = 0
        var englishCount = 0
        val result = StringBuilder()

        for (char in text) {
            if (isChineseChar(char)) {
                currentChineseUnits++
                if (currentChineseUnits + englishCount > maxChineseUnits) {
                    break
                }
                result.append(char)
            } else {
                englishCount++
                if (englishCount >= 2) {
                    currentChineseUnits++
                    if (currentChineseUnits > maxChineseUnits) {
                        break
                    }
                    englishCount = 0
                } else if (currentChineseUnits + 1 > maxChineseUnits) {
                    break
                }
                result.append(char)
            }
        }

        return result.toString()
    }

    /**
     * Covers the BMP blocks for CJK ideographs, CJK symbols and punctuation, and halfwidth and
     * fullwidth forms; characters outside the BMP arrive as surrogate halves and count as
     * non-Chinese.
     */
    private fun isChineseChar(c: Char): Boolean {
        return (c in '\u4E00'..'\u9FA5') ||
               (c in '\u3000'..'\u303F') ||
               (c in '\uFF00'..'\uFFEF')
    }
}
