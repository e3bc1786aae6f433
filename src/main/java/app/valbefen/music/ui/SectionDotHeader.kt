/*
 * Renders a feed section header as a lazy-list item: a small dot in the primary color, then the
 * section title in the secondary text color, in one full-width row.
 * The my-tracks list shows it too.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.valbefen.music.theme.LocalValbefenColors

@Composable
internal fun SectionDotHeader(sectionTitle: String) {
    val colors = LocalValbefenColors.current
    // The row fills the width with a 2 dp inset at start and bottom. Items are packed from the
    // start and centred vertically, so the dot lines up with the middle of the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip comes before the background, so the 6 dp square is painted as a circle;
        // with the order reversed the fill would be square.
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(colors.primary)
        )
        // Fixed 8 dp gap between the dot and the title.
        Spacer(Modifier.width(8.dp))
        // The title is shown as given, and no line limit or overflow rule is set here.
        Text(
            text = sectionTitle,
            color = colors.textSecondary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp
        )
    }
}
