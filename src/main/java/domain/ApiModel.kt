package domain

/**
 * Only api entries carry a sort value. The other lists hold plain strings.
 */
data class ApiModel(
    val apiDomain: List<ApiDomain>,
    val wsDomain: List<String>,
    val configDomain: List<String>,
    val h5Domain: List<String>,
)
