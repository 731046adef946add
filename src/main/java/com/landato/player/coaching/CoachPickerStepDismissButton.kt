package com.landato.player.coaching

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the coach picker's top bar; closes the flow.
@Composable
internal fun CoachPickerStepDismissButton(
    onDismiss: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Passes the caller's icon straight through as the button's content.
    IconButton(onClick = onDismiss, content = icon)
}
