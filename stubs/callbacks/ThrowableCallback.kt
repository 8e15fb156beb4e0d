// Stand-in for kotlinx-coroutines' completion handler type: called with the cancellation cause.
package callbacks

interface ThrowableCallback : (Throwable?) -> Any?
