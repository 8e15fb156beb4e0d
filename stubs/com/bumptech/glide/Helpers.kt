// Stand-in for renamed library helpers in com.bumptech.glide: h (read a reader to its end, the
// file-output stream wrapper, a failed Result) and g_2 (intercept a continuation); each hands on to
// kotlin-stdlib.
package com.bumptech.glide

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.Reader
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted

object h {
    @JvmStatic
    fun s(reader: Reader): String = reader.readText()

    @JvmStatic
    fun h(stream: FileOutputStream, file: File): OutputStream = stream

    @JvmStatic
    fun j(throwable: Throwable): Result<Nothing> = Result.failure(throwable)
}

object g_2 {
    @JvmStatic
    fun <T> h(continuation: Continuation<T>): Continuation<T> = continuation.intercepted()
}
