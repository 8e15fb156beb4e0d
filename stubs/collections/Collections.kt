// Stand-in for renamed kotlin.collections helpers; each hands on to kotlin-stdlib.
package collections

import lang.NameValuePair

object CollectionUtils {
    @JvmStatic
    fun <T> last(list: List<T>): T = list.last()
}

object MapBuilder {
    @JvmStatic
    fun of(vararg pairs: NameValuePair): Map<String, Any?> = pairs.associate { it.first to it.second }
}
