// Stand-in for a supplier interface.
package suppliers

interface ValueSupplier {
    fun get(): Any?
}
