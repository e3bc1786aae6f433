/*
 * Emits, as a lazy-list item, the section header for self-created entries.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CreatedTracksHeaderItem() {
    SectionDotHeader("Созданные мной")
}
