/*
 * Two voice modes, each with a wire string and short label, that toggle with next.
 */
package app.valbefen.music.data

enum class VoiceMode(val wireValue: String, val shortLabel: String) {
    ALWAYS("always", "Голос"),
    TEXT("text", "Текст");

    fun next(): VoiceMode = when (this) {
        ALWAYS -> TEXT
        TEXT -> ALWAYS
    }

    companion object {
        /**
         * Trims and lowercases first; only "text" gives TEXT, so null or any unknown value falls
         * back to ALWAYS.
         */
        fun fromWire(raw: String?): VoiceMode {
            return when (raw?.trim()?.lowercase()) {
                "text" -> TEXT
                else -> ALWAYS
            }
        }
    }
}
