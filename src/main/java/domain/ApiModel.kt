package domain

/**
 * Api, ws and H5 entries carry a url and an optional sort value. Config entries are plain strings.
 */
data class ApiModel(
    val apiDomain: List<ApiDomain>,
    val wsDomain: List<ApiDomain>,
    val configDomain: List<String>,
    val h5Domain: List<ApiDomain>,
)
