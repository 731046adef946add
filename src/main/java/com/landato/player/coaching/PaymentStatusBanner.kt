/*
 * Draws a full-width row for one payment, coloured and worded by its status. Only REJECTED is
 * singled out: it gets a red background, the rejected text and a resubmit button that passes
 * payment.id to the caller. Every other status gets the yellow background and the pending text,
 * with no button. Strings come from the shared module's resources.
 */
package com.landato.player.coaching

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.shared.model.Payment
import com.landato.shared.model.PaymentStatus

/** A payment the coach has not confirmed yet: pending, or rejected with a resubmit button. */
@Composable
fun PaymentStatusBanner(payment: Payment, onResubmit: (paymentId: String) -> Unit) {
    // Any status other than REJECTED falls into the pending look, so callers decide which payments
    // reach this banner.
    val rejected = payment.status == PaymentStatus.REJECTED
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(if (rejected) 0xFFFFCDD2 else 0xFFFFF9C4))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            stringResource(
                if (rejected) com.landato.shared.R.string.payment_rejected
                else com.landato.shared.R.string.payment_pending_status
            ),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        if (rejected) {
            Button(
                onClick = { onResubmit(payment.id) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
            ) {
                Text(stringResource(com.landato.shared.R.string.resubmit_payment), color = Color.White)
            }
        }
    }
}
