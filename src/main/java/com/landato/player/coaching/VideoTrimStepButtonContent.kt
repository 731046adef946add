/*
 * Draws the label of the trim button. While isTrimming is true, it shows a spinner, a gap and the
 * trimming text; otherwise it shows the trim-and-continue text. The label follows each change of
 * isTrimming because that state is read during composition.
 */
package com.landato.player.coaching

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R

class VideoTrimStepButtonContent(
    private val isTrimming: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // When VideoTrimSubmitAction holds this same state, it sets the state to false once
        // trimming returns, which brings back the plain label.
        if (isTrimming.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.trimming))
        } else {
            Text(stringResource(R.string.trim_and_continue))
        }
    }
}
