// Stand-in for a supplier interface: get() gives the value.
package z0

interface b_2 {
    fun get(): Any
}
