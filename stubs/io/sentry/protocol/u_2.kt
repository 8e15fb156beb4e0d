// Stand-in for Sentry's SentryException: its type (a), stack trace (e: frames with module e and
// function f) and mechanism (f: type a, meta map e, data map f).
package io.sentry.protocol

class u_2(
    @JvmField val a: String? = null,
    @JvmField val e: Stacktrace? = null,
    @JvmField val f: Mechanism? = null,
) {
    class Stacktrace(@JvmField val a: List<Frame>?)

    class Frame(@JvmField val e: String?, @JvmField val f: String?)

    class Mechanism(
        @JvmField val a: String?,
        @JvmField val e: Map<String, Any?>? = null,
        @JvmField val f: Map<String, Any?>? = null,
    )
}
