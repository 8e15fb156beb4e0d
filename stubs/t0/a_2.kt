// Stand-in for a factory interface: n() makes a new value.
package t0

interface a_2 {
    fun n(): Any
}
