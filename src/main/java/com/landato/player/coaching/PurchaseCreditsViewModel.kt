/*
 * Loads what a player needs to buy credits from one coach: the coach's profile, the player's
 * credit balance with that coach, the coach's payment methods with signed QR image URLs, and any
 * outstanding payment. Each result is published through a read-only StateFlow. Fetch failures are
 * swallowed, so the flow keeps its previous value. The payment method name used by submitPayment
 * comes from the loaded method list, and resubmitPayment needs the loaded coach, so load should
 * run first.
 */
package com.landato.player.coaching

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.landato.shared.model.CreditBalance
import com.landato.shared.model.Payment
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.PaymentStatus
import com.landato.shared.model.Profile
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PurchaseCreditsViewModel(
    private val authService: AuthService,
    private val creditService: CreditService,
    private val storageService: StorageService,
    private val supabase: SupabaseManager
) : ViewModel() {
    private val _coach = MutableStateFlow<Profile?>(null)
    val coach: StateFlow<Profile?> = _coach.asStateFlow()

    private val _balance = MutableStateFlow<CreditBalance?>(null)
    val balance: StateFlow<CreditBalance?> = _balance.asStateFlow()

    private val _paymentMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val paymentMethods: StateFlow<List<PaymentMethod>> = _paymentMethods.asStateFlow()

    private val _outstandingPayment = MutableStateFlow<Payment?>(null)
    val outstandingPayment: StateFlow<Payment?> = _outstandingPayment.asStateFlow()

    /**
     * Defaults to 1 and is passed unchecked as the credit count to createPayment.
     */
    private val _selectedPackage = MutableStateFlow(1)
    val selectedPackage: StateFlow<Int> = _selectedPackage.asStateFlow()

    private val _paymentState = MutableStateFlow(PaymentScreenState.SELECTING)
    val paymentState: StateFlow<PaymentScreenState> = _paymentState.asStateFlow()

    private val _qrUrls = MutableStateFlow<Map<String?, String>>(emptyMap())
    val qrUrls: StateFlow<Map<String?, String>> = _qrUrls.asStateFlow()

    fun selectPackage(count: Int) {
        _selectedPackage.value = count
    }

    fun load(coachId: String) {
        // Without a signed-in user, this returns before any fetch, so every flow keeps its current
        // value.
        val uid = authService.currentUser.value?.id ?: return
        // The four fetches run as separate coroutines, so one failure does not block the others,
        // and they may finish in any order.
        viewModelScope.launch {
            try {
                // If no profile row matches, first() throws, the catch swallows it, and coach
                // stays null.
                _coach.value = supabase.client.postgrest.from("profiles").select {
                    filter { eq("id", coachId) }
                }.decodeList<Profile>().first()
            } catch (_: Exception) {}
        }
        viewModelScope.launch {
            try { _balance.value = creditService.fetchBalance(uid, coachId) } catch (_: Exception) {}
        }
        viewModelScope.launch {
            try {
                val methods = creditService.fetchPaymentMethods(coachId)
                _paymentMethods.value = methods
                resolveQrUrls(methods)
            } catch (_: Exception) {}
        }
        viewModelScope.launch {
            try { _outstandingPayment.value = creditService.fetchOutstandingPayment(uid, coachId) } catch (_: Exception) {}
        }
    }

    // Maps payment method ids to signed QR code URLs; methods whose URL fails to resolve are skipped.
    private fun resolveQrUrls(methods: List<PaymentMethod>) {
        viewModelScope.launch {
            // The map is filled entirely before a single assignment, so observers never see a
            // partial set, and it replaces any earlier map.
            val urls = mutableMapOf<String?, String>()
            methods.forEach { pm ->
                val path = pm.qrCodeStoragePath ?: return@forEach
                try {
                    urls[pm.id] = storageService.getSignedUrl("payment_qr", path)
                } catch (_: Exception) {}
            }
            _qrUrls.value = urls
        }
    }

    fun submitPayment(coachId: String, amount: Double, currency: String) {
        val uid = authService.currentUser.value?.id ?: return
        // The count is read before launching, so a later selectPackage call does not change this
        // submission.
        val count = _selectedPackage.value
        viewModelScope.launch {
            try {
                // PAID is shown while the request is in flight, and any exception returns the
                // screen to SELECTING.
                _paymentState.value = PaymentScreenState.PAID
                // Uses the lowercased enum name of the first listed method, or null when no
                // methods were loaded.
                val methodName = _paymentMethods.value.firstOrNull()?.methodType?.name?.lowercase()
                creditService.createPayment(uid, coachId, count, amount, currency, methodName)
                _balance.value = creditService.fetchBalance(uid, coachId)
                _outstandingPayment.value = creditService.fetchOutstandingPayment(uid, coachId)
                _paymentState.value = PaymentScreenState.CONFIRMED
            } catch (_: Exception) {
                _paymentState.value = PaymentScreenState.SELECTING
            }
        }
    }

    fun resubmitPayment(paymentId: String) {
        viewModelScope.launch {
            try {
                // The status change is sent before the user and coach checks, so it happens even
                // when the outstanding payment cannot be refreshed afterwards.
                creditService.updatePaymentStatus(paymentId, PaymentStatus.PENDING)
                val uid = authService.currentUser.value?.id ?: return@launch
                val coachId = _coach.value?.id ?: return@launch
                _outstandingPayment.value = creditService.fetchOutstandingPayment(uid, coachId)
            } catch (_: Exception) {}
        }
    }
}
