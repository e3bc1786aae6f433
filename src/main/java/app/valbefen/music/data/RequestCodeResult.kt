/*
 * Holds a code-request reply in which only ok is required; the other fields have defaults, with
 * cooldown at 60 seconds.
 */
package app.valbefen.music.data

data class RequestCodeResult(
    val ok: Boolean,
    val sent: Boolean = false,
    val mailConfigured: Boolean = true,
    val cooldownSec: Int = 60,
    val retryAfterSec: Int = 0,
    val code: String = "",
    val error: String = "",
)
