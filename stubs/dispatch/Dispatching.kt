// Stand-in for kotlinx-coroutines' resumeCancellable: resumes the (intercepted) continuation with
// the value, through kotlin-stdlib.
package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

object Dispatching {
    @JvmStatic
    fun <T> resumeCancellable(value: T, continuation: Continuation<T>) = continuation.resume(value)
}
