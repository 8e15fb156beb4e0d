/*
 * Holds the outcome of one request; code is -1 when the request threw.
 */
package app.domain

data class HttpResponse(
    val body: String?,
    val usedDomain: String?,
    val code: Int,
    val success: Boolean,
)
