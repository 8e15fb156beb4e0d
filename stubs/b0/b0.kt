// Stand-in for Glide's cache-key updater (a_2) and a digest holder (h) made from a MessageDigest.
package b0

import java.security.MessageDigest

interface a_2 {
    fun a(bytes: ByteArray?, value: Any?, messageDigest: MessageDigest?)
}

class h(@JvmField val digest: MessageDigest)
