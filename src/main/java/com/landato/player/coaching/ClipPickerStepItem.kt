/*
 * Renders one tappable row of the recording list followed by a divider. The click handler from
 * clipPickerRecordingClick is remembered per callback and recording. The thumbnail is decoded from
 * its file path and remembered per path, with a dark grey box when no bitmap results.
 */
package com.landato.player.coaching

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.landato.player.video.SwingRecording
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One row of the recording list: thumbnail, stroke type, date and a chevron.
@Composable
internal fun LazyItemScope.ClipPickerStepItem(
    items: List<SwingRecording>,
    index: Int,
    onSelect: (SwingRecording) -> Unit,
) {
    val recording = items[index]
    // Keyed on both inputs, so the handler object is rebuilt only when the callback or the
    // recording changes.
    val onClick = remember(onSelect, recording) { clipPickerRecordingClick(onSelect, recording) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decoded synchronously during composition, and decoded again only when the path changes.
        val bitmap = remember(recording.thumbnailPath) {
            // decodeFile returns null for a missing or undecodable file, and any thrown exception
            // is also turned into null.
            try {
                BitmapFactory.decodeFile(recording.thumbnailPath)
            } catch (e: Exception) {
                null
            }
        }
        // Both branches take 64 dp with 8 dp corners, so rows line up whether or not a thumbnail
        // loads.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .background(Color.Black, RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(Color.DarkGray, RoundedCornerShape(8.dp)),
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the thumbnail, spacer and chevron, which
        // pushes the chevron to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Only the first character is upper-cased, so "forehand" shows as "Forehand".
            Text(
                text = recording.strokeType.replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.bodyLarge,
            )
            // Date reads timestamp as epoch milliseconds, formatted in the device locale and time
            // zone.
            Text(
                text = SimpleDateFormat("MMM d, yyyy  h:mm a", Locale.getDefault())
                    .format(Date(recording.timestamp)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The divider sits outside the Row, so it is neither clickable nor padded.
    HorizontalDivider()
}
