// Stand-in for the transport scheduler's config: the whole config (b_2: clock and a config per
// priority), one priority's config (c_2: delta, maximum delay, flags) and its flags (f_2).
package D0

class b_2(@JvmField val clock: Any, @JvmField val configs: Map<u0.d_2, c_2>)

class c_2(@JvmField val delta: Long, @JvmField val maxAllowedDelay: Long, @JvmField val flags: Set<f_2>)

enum class f_2 { NETWORK_UNMETERED, DEVICE_IDLE, DEVICE_CHARGING }
