/*
 * Lists the tabs of the main tab container, pairing each tab's route with its icon and the string
 * resource id for its label.
 */
package com.landato.player.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.ui.graphics.vector.ImageVector

import com.landato.player.R

/**
 * Declaration order sets each entry's ordinal. Every route carries a tab_ prefix, so none equals a
 * PlayerRoutes constant.
 */
enum class PlayerTab(val route: String, val icon: ImageVector, val labelResId: Int) {
    PRACTICE("tab_practice", Icons.Default.SportsTennis, R.string.tab_practice),
    CLIPS("tab_clips", Icons.Default.Movie, R.string.tab_clips),
    COACHES("tab_coaches", Icons.Default.People, R.string.tab_coaches),
    COACHING("tab_coaching", Icons.Default.Chat, R.string.tab_coaching),
    PROFILE("tab_profile", Icons.Default.AccountCircle, R.string.tab_profile)
}
