/*
 * Draws the content of the send button: a small spinner while sending, otherwise a send icon, an 8
 * dp gap and the send text with the selected coach's name. Because isSending.value is read during
 * composition, each change to that state redraws the content.
 */
package com.landato.player.coaching

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R

class ComposeStepSendButtonContent(
    private val viewModel: SendClipViewModel,
    private val isSending: State<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // While sending, the spinner replaces both the icon and the text, tinted onPrimary.
        if (isSending.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            // If no coach is selected, the name falls back to empty, which leaves a trailing space
            // after the resource string.
            Text("${stringResource(R.string.send_to_coach)} ${viewModel.getSelectedCoachName() ?: ""}")
        }
    }
}
