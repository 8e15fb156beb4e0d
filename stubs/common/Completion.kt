// Stand-in for the Unit value a cancellation handler returns.
package common

class Completion private constructor() {
    companion object {
        @JvmField val INSTANCE = Completion()
    }
}
