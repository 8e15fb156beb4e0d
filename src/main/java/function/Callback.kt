package function

/** An action run by a dialog button; its result is unused. */
interface Callback {
    fun call(): Any?
}
