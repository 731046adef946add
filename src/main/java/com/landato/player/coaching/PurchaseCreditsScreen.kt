package com.landato.player.coaching

import androidx.compose.runtime.Composable

@Composable
fun PurchaseCreditsScreen(coachId: String, onBack: () -> Unit, onPurchaseCreated: () -> Unit) {
    TODO()
}
