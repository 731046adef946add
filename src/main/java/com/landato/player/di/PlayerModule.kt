/*
 * Registers the player's storage, sound, logging and screen ViewModel classes with Koin so they
 * can be injected by type. Storage and sound managers are shared singletons, the logger is built
 * fresh per request, and each ViewModel is made through Koin's viewModel DSL with every
 * constructor argument resolved by get() from loaded modules.
 */
package com.landato.player.di

import com.landato.player.audio.SoundFeedbackManager
import com.landato.player.coaching.CoachListViewModel
import com.landato.player.coaching.CoachProfileViewModel
import com.landato.player.coaching.ConversationListViewModel
import com.landato.player.coaching.PlayerConversationViewModel
import com.landato.player.coaching.PurchaseCreditsViewModel
import com.landato.player.coaching.ReviewSubmissionViewModel
import com.landato.player.coaching.SendClipViewModel
import com.landato.player.swing.SessionLogger
import com.landato.player.ui.PlayerProfileViewModel
import com.landato.player.ui.PracticeViewModel
import com.landato.player.video.RecordingStorageManager
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val playerModule = module {

    // ── Local / non-Supabase ────────────────────────────────────────────

    single { RecordingStorageManager(get()) }
    // One instance is kept for the container's lifetime, so all consumers share its state.
    single { SoundFeedbackManager(get()) }
    // factory gives each requester a new SessionLogger, so no logger state is shared.
    factory { SessionLogger(get()) }

    // ── ViewModels ──────────────────────────────────────────────────────

    viewModel { CoachListViewModel(get()) }

    viewModel {
        CoachProfileViewModel(get(), get(), get())
    }

    viewModel {
        ConversationListViewModel(get(), get(), get())
    }

    viewModel {
        // Each get() resolves by parameter type; an unregistered type throws when this ViewModel
        // is requested, not at startup.
        PlayerConversationViewModel(get(), get(), get(), get(), get(), get(), get())
    }

    viewModel {
        PurchaseCreditsViewModel(get(), get(), get(), get())
    }

    viewModel {
        ReviewSubmissionViewModel(get(), get())
    }

    viewModel {
        PlayerProfileViewModel(get(), get(), get())
    }

    viewModel { PracticeViewModel(get()) }

    viewModel { SendClipViewModel(get(), get(), get(), get(), get()) }
}
