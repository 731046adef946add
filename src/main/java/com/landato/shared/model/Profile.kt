package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UserRole {
    @SerialName("player") PLAYER,
    @SerialName("coach") COACH,
}

/** A row of `profiles`: players and coaches alike. */
@Serializable
data class Profile(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: UserRole? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val specialties: List<String> = emptyList(),
    @SerialName("session_price") val sessionPrice: Double? = null,
    @SerialName("session_currency") val sessionCurrency: String? = null,
    val rating: Double = 0.0,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
)

/** A coach as the coach list shows it. */
data class CoachProfile(
    val id: String,
    val displayName: String,
    val avatarUrl: String?,
    val sessionPrice: Double?,
    val sessionCurrency: String?,
    val rating: Double,
    val reviewCount: Int,
    val specialties: List<String>,
) {
    companion object {
        fun from(profile: Profile) = CoachProfile(
            id = profile.id,
            displayName = profile.displayName ?: "",
            avatarUrl = profile.avatarUrl,
            sessionPrice = profile.sessionPrice,
            sessionCurrency = profile.sessionCurrency,
            rating = profile.rating,
            reviewCount = profile.reviewCount,
            specialties = profile.specialties,
        )
    }
}
