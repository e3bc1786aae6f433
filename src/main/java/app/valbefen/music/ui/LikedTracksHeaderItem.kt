/*
 * Emits, as a lazy-list item, the section header for entries liked from the feed, with a 4 dp gap
 * above it.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LikedTracksHeaderItem() {
    Spacer(Modifier.height(4.dp))
    SectionDotHeader("Понравившиеся из ленты")
}
