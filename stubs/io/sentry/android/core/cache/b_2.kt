// Stand-in for a Sentry Android interface: c() gives a value, extract(obj) reads a timestamp.
package io.sentry.android.core.cache

interface b_2 {
    fun c(): Any?
    fun extract(obj: Any?): Long?
}
