// Stand-in for the transport store's function over its database.
package app.events

interface DatabaseFunction {
    fun apply(obj: Any?): Any?
}
