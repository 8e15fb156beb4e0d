package app.domain

/**
 * success mirrors a 2xx code. Code -1 means the request threw.
 */
data class Response(
    val code: Int,
    val body: String?,
    val success: Boolean,
    val usedDomain: String?,
)
