// Stand-in for the Kotlin runtime's suspend-lambda base: create() binds the lambda to its receiver
// and completion and gives the continuation that runs it.
package continuation

import kotlin.coroutines.Continuation

interface BaseContinuation {
    fun create(receiver: Any?, completion: Continuation<*>): Continuation<Unit>
}
