/*
 * Renders a searchable, filterable list of coaches in Compose. All of its state comes from the
 * CoachListViewModel flows, and user input goes back through updateSearch, selectSpecialty and
 * loadCoaches. The screen collects four flows (coaches, search query, loading flag, selected
 * specialty) and recomposes when any of them emits; this code only displays the coaches list it
 * receives and applies no filtering of its own. Each coach becomes a CoachCardRow, and a tap
 * reports only that coach's id through onCoachClick. localizedSpecialty and formatAmount are
 * helpers for labels and prices that other screens can also use.
 */
package com.landato.player.coaching

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landato.player.R
import com.landato.shared.model.CoachProfile
import com.landato.shared.ui.AvatarView
import com.landato.shared.util.currencySymbol
import org.koin.androidx.compose.koinViewModel

/**
 * These keys are sent as they are to selectSpecialty. Each one needs a matching case in
 * localizedSpecialty to get a translated label.
 */
private val SPECIALTY_FILTERS = listOf(
    "forehand", "backhand", "serve", "volley", "footwork", "strategy"
)

/**
 * Known keys map to string resources. Any other key falls back to its own text with the first
 * letter upper-cased, so "grip" would show as "Grip".
 */
@Composable
fun localizedSpecialty(key: String): String = when (key) {
    "forehand" -> stringResource(R.string.forehand)
    "backhand" -> stringResource(R.string.backhand)
    "serve" -> stringResource(R.string.serve)
    "volley" -> stringResource(R.string.volley)
    "footwork" -> stringResource(R.string.footwork)
    "strategy" -> stringResource(R.string.strategy)
    else -> key.replaceFirstChar { it.uppercase() }
}

/** A price or total as shown in the coach list, profile and purchase screens. */
fun formatAmount(price: Double, currency: String?): String {
    // A null currency is treated as "CNY" before the symbol lookup.
    val symbol = currencySymbol(currency ?: "CNY")
    val intPrice = price.toInt()
    // Whole prices print without decimals: 120.0 truncates to 120, compares equal and gives symbol
    // + "120". A price of 99.5 truncates to 99, fails the check and goes to the two-decimal
    // branch, giving symbol + "99.50".
    return if (price == intPrice.toDouble()) {
        "$symbol$intPrice"
    } else {
        "$symbol%.2f".format(price)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachListScreen(
    onCoachClick: (String) -> Unit,
    viewModel: CoachListViewModel = koinViewModel(),
) {
    // collectAsState keeps each flow subscribed while the screen is composed, and every emission
    // triggers a recomposition.
    val coaches by viewModel.coaches.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val selectedSpecialty by viewModel.selectedSpecialty.collectAsState()

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.coaches_title)) }) },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            // Each keystroke goes straight to updateSearch, and the field shows whatever
            // searchQuery the view model emits back. The view model therefore owns the text.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.updateSearch(it) },
                modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp),
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = { Text(stringResource(R.string.search_coaches_hint)) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )

            // Specialty filter chips — horizontal scroll
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The "All" chip counts as selected whenever no specialty is set, and tapping it
                // clears the filter.
                item {
                    FilterChip(
                        selected = selectedSpecialty == null,
                        onClick = { viewModel.selectSpecialty(null) },
                        label = { Text(stringResource(R.string.filter_all)) },
                    )
                }
                // Tapping the chip that is already selected sends null and turns the filter off.
                // Tapping a different chip replaces the selection, so at most one specialty is
                // active at a time.
                items(SPECIALTY_FILTERS) { spec ->
                    FilterChip(
                        selected = selectedSpecialty == spec,
                        onClick = { viewModel.selectSpecialty(if (selectedSpecialty == spec) null else spec) },
                        label = { Text(localizedSpecialty(spec)) },
                    )
                }
            }

            // The indicator follows isLoading from the view model, so it also appears during loads
            // that a pull did not start.
            PullToRefreshBox(
                isRefreshing = isLoading,
                onRefresh = { viewModel.loadCoaches() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The empty message appears only once loading has finished. While a load runs with
                // no results, the empty LazyColumn stays in place under the indicator.
                if (coaches.isEmpty() && !isLoading) {
                    Text(
                        stringResource(R.string.no_coaches_found),
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Only the coach id leaves this screen through the callback.
                        items(coaches) { coach ->
                            CoachCardRow(coach, onClick = { onCoachClick(coach.id) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one coach: the avatar on the left, and a weighted column holding the name and price
 * row, an optional rating row and an optional specialties line. The whole row responds to onClick.
 */
@Composable
private fun CoachCardRow(profile: CoachProfile, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AvatarView(
            imageUrl = profile.avatarUrl,
            displayName = profile.displayName,
            size = 56.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    profile.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The weighted spacer pushes the price label to the right edge of the name row.
                Spacer(Modifier.weight(1f))
                // A null price shows no label at all. A price of zero or less shows the free
                // label. A positive price such as 80.0 shows symbol + "80" followed by the
                // per-session suffix.
                profile.sessionPrice?.let { price ->
                    if (price > 0) {
                        Text(
                            "${formatAmount(price, profile.sessionCurrency)}${stringResource(R.string.per_session)}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    } else {
                        Text(
                            stringResource(R.string.free_coaching_label),
                            color = Color(0xFF4CAF50),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // The rating row appears only when at least one review exists, so a coach without
            // reviews shows no score. The rating is formatted to one decimal, so 4.66 shows as
            // "4.7".
            if (profile.reviewCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "★ ${"%.1f".format(profile.rating)}",
                        color = Color(0xFFFFC107),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        " · ${profile.reviewCount} ${stringResource(R.string.reviews_count)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Specialties use the same localized labels as the filter chips. They are joined with
            // commas and cut to a single line with an ellipsis.
            if (profile.specialties.isNotEmpty()) {
                Text(
                    text = profile.specialties.map { localizedSpecialty(it) }.joinToString(", "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
