/*
 * Lets a player pick a credit package for a coach, pay outside the app through a shown QR code,
 * and report the payment. The view model, loaded for coachId, supplies the coach, payment methods,
 * QR URLs keyed by method id, any outstanding payment, the selected package and a payment state.
 * The total is worked out here from the package and the coach's price. It is sent back with the
 * currency when the player reports paying. Once the state reaches CONFIRMED, onPurchaseCreated
 * runs.
 */
package com.landato.player.coaching

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R
import com.landato.shared.model.PaymentMethodType
import com.landato.shared.ui.rememberImage
import org.koin.androidx.compose.koinViewModel

/** The credit packages on offer. */
private val PACKAGES = listOf(1, 5, 10)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseCreditsScreen(
    coachId: String,
    onBack: () -> Unit,
    onPurchaseCreated: () -> Unit,
    viewModel: PurchaseCreditsViewModel = koinViewModel(),
) {
    val coach by viewModel.coach.collectAsState()
    val paymentMethods by viewModel.paymentMethods.collectAsState()
    val qrUrls by viewModel.qrUrls.collectAsState()
    val outstandingPayment by viewModel.outstandingPayment.collectAsState()
    val selectedPackage by viewModel.selectedPackage.collectAsState()
    val paymentState by viewModel.paymentState.collectAsState()

    // The load runs once for each coachId that enters composition.
    LaunchedEffect(coachId) { viewModel.load(coachId) }
    // CONFIRMED means the pending payment is recorded, not that the coach has confirmed it.
    LaunchedEffect(paymentState) { if (paymentState == PaymentScreenState.CONFIRMED) onPurchaseCreated() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.purchase_credits)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // Same banner as in the conversation: pending, or rejected with a resubmit button.
            outstandingPayment?.let { PaymentStatusBanner(it, viewModel::resubmitPayment) }

            // Below the banner nothing shows until the coach has loaded.
            coach?.let { profile ->
                // The coach's price with no currency is taken as CNY, as everywhere else.
                val currency = profile.sessionCurrency ?: "CNY"
                // For example, 5 credits at 30.0 give 150.0. A coach with no price gives a total
                // of 0.0.
                val total = selectedPackage * (profile.sessionPrice ?: 0.0)
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(profile.displayName ?: "", style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.choose_package))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Highlighting follows selectedPackage, so a value outside 1, 5 and 10
                        // would highlight no chip. Each label uses the plural resource with the
                        // count as both quantity and argument.
                        PACKAGES.forEach { count ->
                            FilterChip(
                                selected = selectedPackage == count,
                                onClick = { viewModel.selectPackage(count) },
                                label = { Text(pluralStringResource(R.plurals.credit_package, count, count)) },
                            )
                        }
                    }
                    // The total shown here is the same value the report button sends.
                    Text(
                        stringResource(R.string.total_amount, formatAmount(total, currency)),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    paymentMethods.forEach { method ->
                        val name = stringResource(
                            when (method.methodType) {
                                // The when has no else branch, so adding a PaymentMethodType value
                                // stops compilation here until that value gets a name.
                                PaymentMethodType.WECHAT -> R.string.wechat_pay
                                PaymentMethodType.ALIPAY -> R.string.alipay
                            }
                        )
                        Text(name, style = MaterialTheme.typography.titleSmall)
                        // The QR code appears once its signed URL has resolved and the image loaded.
                        val qr by rememberImage(qrUrls[method.id])
                        // While qr is null nothing is drawn in its place, not even a placeholder.
                        qr?.let { Image(it.asImageBitmap(), contentDescription = name, modifier = Modifier.size(200.dp)) }
                    }
                    // The payment stays pending until the coach confirms it outside this app; no
                    // credits are granted here.
                    Button(
                        onClick = { viewModel.submitPayment(coachId, total, currency) },
                        enabled = paymentState == PaymentScreenState.SELECTING,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The button is live only in SELECTING, so once a report is under way it
                        // cannot be tapped again.
                        Text(stringResource(R.string.i_have_paid))
                    }
                }
            }
        }
    }
}
