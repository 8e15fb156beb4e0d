// Stand-in for the transport context: backend name, priority and extras, built by its Builder.
package transport

import u0.d_2

class TransportInfo(val backendName: String, val priority: d_2, val extras: ByteArray?) {
    class Builder {
        private var backendName: String? = null
        var priority = d_2.DEFAULT
        var extras: ByteArray? = null

        fun setBackendName(name: String?) = apply { backendName = name }

        fun build() = TransportInfo(backendName ?: throw NullPointerException("Null backendName"), priority, extras)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
