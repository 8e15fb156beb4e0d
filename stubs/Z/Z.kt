// Stand-in for one-letter library classes in package Z: an empty key (C_2) and the crash-file
// namer (H_2: the file's name without its extension).
package Z

import java.io.File

class C_2

object H_2 {
    @JvmStatic
    fun a(file: File): String = file.nameWithoutExtension
}
