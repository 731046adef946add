/*
 * Shows a close icon button that calls onDismiss when tapped, with the icon described as "Close"
 * for accessibility services.
 */
package com.landato.player.coaching

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class SourceSelectionStepCloseButton(
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "Close")
        }
    }
}
