/*
 * Abstract zero-arity lambda base that only subclasses can construct.
 */
package app.coroutines

import kotlin.Function
import kotlin.jvm.internal.Lambda

abstract class LambdaBase protected constructor() : Lambda<Any?>(0), Function<Any?>
