/*
 * Wraps a list of RecordingEntry objects under a single recordings key for serialization.
 */
package com.landato.player.video

import kotlinx.serialization.Serializable

@Serializable
data class RecordingManifest(
    val recordings: List<RecordingEntry>
)
