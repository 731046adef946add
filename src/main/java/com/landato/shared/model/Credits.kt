package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A row of `credit_balances`: what a player has left with one coach. */
@Serializable
data class CreditBalance(
    @SerialName("player_id") val playerId: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
)

@Serializable
enum class PaymentStatus {
    @SerialName("pending") PENDING,
    @SerialName("confirmed") CONFIRMED,
    @SerialName("rejected") REJECTED,
}

/** A row of `payments`: a player's claim to have paid a coach; the coach confirms or rejects it. */
@Serializable
data class Payment(
    val id: String,
    val status: PaymentStatus = PaymentStatus.PENDING,
    @SerialName("credit_count") val creditCount: Int = 0,
    val amount: Double = 0.0,
    val currency: String? = null,
)

@Serializable
enum class PaymentMethodType {
    @SerialName("wechat") WECHAT,
    @SerialName("alipay") ALIPAY,
}

/** A row of `payment_methods`: how a coach takes payment, with the QR code image in storage. */
@Serializable
data class PaymentMethod(
    val id: String? = null,
    @SerialName("method_type") val methodType: PaymentMethodType,
    @SerialName("qr_code_storage_path") val qrCodeStoragePath: String? = null,
)

/** A row of `reviews`. */
@Serializable
data class Review(
    val id: String,
    val rating: Int,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("player_id") val playerId: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
)
