// Stand-in for the transport priority codes: 0 DEFAULT, 1 VERY_LOW, 2 HIGHEST.
package priority

import u0.d_2

object PriorityCodes {
    @JvmStatic
    fun fromInt(value: Int): d_2 = d_2.values().getOrNull(value)
        ?: throw IllegalArgumentException("Unknown Priority for value $value")
}
