// Stand-in for a renamed kotlin.text helper: N trims white space from both ends.
package t1

object m_2 {
    @JvmStatic
    fun N(text: CharSequence): CharSequence = text.trim()
}
