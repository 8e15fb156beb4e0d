// Stand-in for the transport priority (DEFAULT 0, VERY_LOW 1, HIGHEST 2).
package u0

enum class d_2 { DEFAULT, VERY_LOW, HIGHEST }
