/*
 * Holds update details: title, versions, download address, announcement and package MD5.
 */
package app.task

data class ForceUpdateModel(
    val title: String,
    val internalVersion: Int,
    val externalVersion: String,
    val downloadUrl: String,
    val updateAnnouncement: String,
    val isForceUpdate: Int,
    val versionUpdateType: Int,
    val pkgMd5: String,
)
