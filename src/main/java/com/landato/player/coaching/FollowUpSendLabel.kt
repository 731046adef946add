/*
 * Shows the send button's text, switching to the sending label while the flag is true.
 */
package com.landato.player.coaching

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.landato.player.R

@Composable
private fun RowScope.FollowUpSendLabel(sending: MutableState<Boolean>) {
    Text(
        if (sending.value) stringResource(R.string.sending) else stringResource(R.string.send),
    )
}
