package com.landato.shared.supabase

import com.landato.shared.model.CreditBalance
import com.landato.shared.model.Payment
import com.landato.shared.model.PaymentMethod
import com.landato.shared.model.PaymentStatus
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Credits a player holds with a coach, and the payments that buy them. Credits are granted when
 * the coach confirms a payment, outside this app; the player side only records the claim.
 */
class CreditService(private val supabase: SupabaseManager) {

    suspend fun fetchBalance(playerId: String, coachId: String): CreditBalance? =
        supabase.client.from("credit_balances")
            .select { filter { eq("player_id", playerId); eq("coach_id", coachId) } }
            .decodeList<CreditBalance>()
            .firstOrNull()

    suspend fun fetchPaymentMethods(coachId: String): List<PaymentMethod> =
        supabase.client.from("payment_methods")
            .select { filter { eq("coach_id", coachId) } }
            .decodeList()

    /** The newest payment that the coach has not confirmed yet (pending or rejected). */
    suspend fun fetchOutstandingPayment(playerId: String, coachId: String): Payment? =
        supabase.client.from("payments")
            .select {
                filter {
                    eq("player_id", playerId)
                    eq("coach_id", coachId)
                    neq("status", "confirmed")
                }
                order("created_at", Order.DESCENDING)
                limit(1)
            }
            .decodeList<Payment>()
            .firstOrNull()

    suspend fun createPayment(
        playerId: String,
        coachId: String,
        creditCount: Int,
        amount: Double,
        currency: String,
        paymentMethod: String?,
    ) {
        supabase.client.from("payments").insert(buildJsonObject {
            put("player_id", playerId)
            put("coach_id", coachId)
            put("credit_count", creditCount)
            put("amount", amount)
            put("currency", currency)
            put("payment_method", paymentMethod)
            put("status", "pending")
        })
    }

    suspend fun updatePaymentStatus(paymentId: String, status: PaymentStatus) {
        supabase.client.from("payments").update(buildJsonObject {
            put("status", status.name.lowercase())
        }) {
            filter { eq("id", paymentId) }
        }
    }

    /** Takes one credit from the player's balance with the coach. */
    suspend fun useCredit(playerId: String, coachId: String) {
        val balance = fetchBalance(playerId, coachId) ?: return
        supabase.client.from("credit_balances").update(buildJsonObject {
            put("credits_remaining", balance.creditsRemaining - 1)
        }) {
            filter { eq("player_id", playerId); eq("coach_id", coachId) }
        }
    }
}
