/*
 * Holds the metadata for an app release: version codes and name, changelog, size, checksum and
 * download address.
 */
package app.valbefen.music.data

/**
 * Every field has a default, so a no-argument instance reports available as false.
 */
data class AppReleaseInfo(
    val available: Boolean = false,
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val minVersionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val changelog: String = "",
    val sizeBytes: Long = 0L,
    val sha256: String = "",
    val downloadUrl: String = ""
)
