package com.landato.player.coaching

import androidx.compose.runtime.Composable

@Composable
fun SendClipFlow(
    videoPath: String? = null,
    strokeType: String? = null,
    coachUserId: String? = null,
    coachName: String? = null,
    onRecord: () -> Unit = {},
    onBack: () -> Unit = onRecord,
    onSent: () -> Unit = {},
    onPurchaseCredits: (coachId: String) -> Unit = {},
    onSignInRequired: () -> Unit = {},
) {
    TODO()
}
