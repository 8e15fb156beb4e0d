// Stand-in for the cached Throwable.addSuppressed lookup used below API 19 (null when absent).
package reflection

import java.lang.reflect.Method

object SuppressedReflection {
    @JvmField
    val addSuppressedMethod: Method? = try {
        Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
    } catch (e: NoSuchMethodException) {
        null
    }
}
