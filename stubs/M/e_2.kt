// Stand-in for the profile installer's diagnostics callback: result codes (e) and diagnostics (s).
package M

import java.io.Serializable

interface e_2 {
    fun e(code: Int, data: Serializable?)
    fun s()
}
