// Stand-in for Sentry's util helpers: the hex writer (m_2) and the lazy-value interface (d_2).
package io.sentry.util

object m_2 {
    @JvmField val a = "0123456789abcdef".toCharArray()

    /** Writes value as 16 lower-case hex digits into chars[0..15], most significant first. */
    @JvmStatic
    fun a(chars: CharArray, value: Long) {
        for (i in 0 until 16) chars[i] = a[(value shr (60 - 4 * i) and 15).toInt()]
    }
}

interface d_2 {
    fun f(): Any?
}
