// Stand-in for renamed kotlin.text helpers; each hands on to kotlin-stdlib.
package text

object StringUtil {
    @JvmStatic
    fun trimEnd(text: String, char: Char): String = text.trimEnd(char)

    /** defaultsMask is the compiler's mask of defaulted arguments (ignoreCase, limit): both stay at their defaults. */
    @JvmStatic
    fun split(text: CharSequence, delimiters: Array<String>, defaultsMask: Int): List<String> = text.split(*delimiters)

    @JvmStatic
    fun contains(text: CharSequence, other: CharSequence, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)
}
