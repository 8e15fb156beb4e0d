// Stand-in for Glide's disk cache interface (g_2: get i, put j, trim h, clear k) and its key (f_2).
package X

import java.io.File

class f_2

interface g_2 {
    fun i(key: f_2): File?
    fun j(key: f_2, value: C0.f_2)
    fun h(level: Int)
    fun k()
}
