/*
 * A domain entry in which both url and sort may be null.
 */
package domain

data class ApiDomain(
    val url: String?,
    val sort: Int?,
)
