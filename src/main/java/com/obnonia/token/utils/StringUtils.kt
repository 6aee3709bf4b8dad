package com.obnonia.token.utils

import java.util.Locale

object StringUtils {

    /**
     * Keeps the first [front] and last [end] characters and stars the rest; a text too short to
     * hide anything comes back as it is.
     */
    fun getStarString2(text: String, front: Int, end: Int): String {
        // Text with nothing to hide comes back as it is. For example, "80001234" with 2 and 2
        // gives "80****34".
        if (front < 0 || end < 0 || front + end >= text.length) {
            return text
        }
        return text.substring(0, front) + "*".repeat(text.length - front - end) + text.substring(text.length - end)
    }

    @JvmStatic
    fun format(pattern: String, vararg args: Any?): String {
        // Numbers are formatted in the device's locale.
        return String.format(Locale.getDefault(), pattern, *args)
    }
}
