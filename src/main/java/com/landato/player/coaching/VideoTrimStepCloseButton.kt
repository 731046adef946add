/*
 * Shows a close icon button that calls onCancel when tapped, with the icon described as "Cancel"
 * rather than "Close" for accessibility.
 */
package com.landato.player.coaching

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class VideoTrimStepCloseButton(
    private val onCancel: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onCancel) {
            Icon(Icons.Default.Close, contentDescription = "Cancel")
        }
    }
}
