// Stand-in for renamed kotlin types: a pair (NameValuePair, as kotlin.Pair) and the Unit value.
package lang

class NameValuePair(@JvmField val first: String, @JvmField val second: Any?)

object UnitResult
