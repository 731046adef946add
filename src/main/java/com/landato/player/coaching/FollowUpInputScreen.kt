package com.landato.player.coaching

import androidx.compose.runtime.Composable

@Composable
fun FollowUpInputScreen(conversationId: String, clipId: String, onBack: () -> Unit) {
    TODO()
}
