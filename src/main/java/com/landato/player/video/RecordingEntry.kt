/*
 * Holds one recording's metadata and can be serialized with kotlinx.serialization.
 */
package com.landato.player.video

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case serialized keys onto camelCase properties, and the other fields keep
 * their own names.
 */
@Serializable
data class RecordingEntry(
    val id: String,
    @SerialName("video_path") val videoPath: String,
    @SerialName("thumbnail_path") val thumbnailPath: String,
    val timestamp: Long,
    @SerialName("stroke_type") val strokeType: String,
    val hand: String,
)
