// Stand-in for androidx.lifecycle's obfuscated ViewModel (O_2) and ViewModel factory (S_2).
package androidx.lifecycle

open class O_2

interface S_2 {
    fun b(cls: Class<*>?): O_2
}
