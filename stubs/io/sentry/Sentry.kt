// Stand-in for Sentry's obfuscated core types that the app's crash filter and helpers name: the
// event (a2) with its exceptions, contexts, throwable and thread dump, the hint (G_2), options
// (T2), the no-op values (J2, L1), the callback interfaces, and the crash-reporting start with the
// channel (I1).
package io.sentry

import android.util.Log

class a2(
    private val exceptions: List<io.sentry.protocol.u_2>? = null,
    private val throwable: Throwable? = null,
    @JvmField val v: String? = null,
) {
    /** The event's contexts; d() is the ANR context, whose k says whether an ANR must be reported. */
    @JvmField val b = Contexts()

    fun d(): List<io.sentry.protocol.u_2>? = exceptions

    fun a(): Throwable? = throwable

    class Contexts {
        @JvmField var anr: Anr? = null
        fun d(): Anr? = anr
    }

    class Anr(@JvmField val k: Boolean?)
}

class G_2

class T2

class L1

class J2 private constructor() {
    companion object {
        private val EMPTY = J2()

        @JvmStatic
        fun empty(): J2 = EMPTY
    }
}

/** Before-send callback: the event to send, or null to drop it. */
interface w2 {
    fun d(event: a2, hint: G_2): a2?
}

/** Takes the options at integration start. */
interface v0_2 {
    fun a(options: T2)
}

/** A value read from a context. */
interface w1_2 {
    fun b(context: android.content.Context): Any?
}

object I1 {
    /** Starts crash reporting tagged with the channel; nothing is sent from here. */
    @JvmStatic
    fun h(channel: String) {
        Log.i("Sentry", "crash reporting started for channel $channel")
    }
}
