// Stand-in for Play services' Task API: a task that has already completed, with a result or an
// exception; listeners hear of it as soon as they are added.
package com.google.android.gms.tasks

class Task<out T>(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    val result: T?
        get() = if (exception == null) value else throw RuntimeException(exception)

    /** The result, or the exception itself when it is of the given type. */
    fun <X : Throwable> getResult(type: Class<X>): T? {
        if (exception != null && type.isInstance(exception)) throw type.cast(exception)!!
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnCompleteListener(listener: OnCompleteListener<in T>): Task<T> {
        (listener as OnCompleteListener<T>).onComplete(this)
        return this
    }

    companion object {
        @JvmStatic fun <T> forResult(value: T): Task<T> = Task(value, null)
        @JvmStatic fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

fun interface Continuation<T, R> {
    fun then(task: Task<T>): R
}
