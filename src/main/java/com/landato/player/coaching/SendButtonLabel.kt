/*
 * Sets the send button's text to the sending or the send string, based on isSending; as a RowScope
 * extension it can only be called inside a RowScope, such as a button's content.
 */
package com.landato.player.coaching

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.landato.player.R

@Composable
internal fun RowScope.SendButtonLabel(
    isSending: Boolean
) {
    Text(
        text = if (isSending) {
            stringResource(
                R.string.sending
            )
        } else {
            stringResource(
                R.string.send
            )
        }
    )
}
