// Stand-in for kotlinx-coroutines' coroutine base: a continuation.
package coroutine

import kotlin.coroutines.Continuation

interface CoroutineBase<T> : Continuation<T>
