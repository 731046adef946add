/*
 * Builds the player app's navigation graph in one composable. It creates a NavController, starts
 * session restoration through the injected AuthService, and registers each route with the screen
 * it shows. Apart from the tab screen, which receives the NavController itself, screens get
 * callbacks that this function turns into navigate or popBackStack calls. Routes with path
 * placeholders read their arguments from the back stack entry and fall back to an empty string or
 * zero when the arguments are missing. Some routes are built by PlayerRoutes helpers, so those
 * strings must match the patterns registered here.
 */
package com.landato.player.navigation

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.landato.player.coaching.CoachProfileScreen
import com.landato.player.coaching.FollowUpInputScreen
import com.landato.player.coaching.PlayerConversationScreen
import com.landato.player.coaching.PurchaseCreditsScreen
import com.landato.player.coaching.ReviewSubmissionScreen
import com.landato.player.ui.CameraScreen
import com.landato.player.ui.ClipPagerScreen
import com.landato.player.ui.OnboardingScreen
import com.landato.player.ui.PracticeGuidanceScreen
import com.landato.player.ui.SignInScreen
import com.landato.shared.supabase.AuthService
import org.koin.compose.koinInject

private const val TAG = "PlayerNavHost"

@Composable
fun PlayerNavHost() {
    val navController = rememberNavController()
    val authService = koinInject<AuthService>()

    // Keying the effect on Unit runs the restore once when this composable enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        Log.d(TAG, "LaunchedEffect: calling restoreSession()")
        authService.restoreSession()
    }

    // The graph opens on the tabs without waiting for restoreSession to finish; sign-in is pushed
    // only when a screen reports onSignInRequired.
    NavHost(
        navController = navController,
        startDestination = "tabs",
    ) {
        composable("sign_in") {
            SignInScreen(
                onSignedIn = { signedIn ->
                    if (signedIn) {
                        // Go back to where sign-in was requested, or to the tabs if sign-in was the root
                        if (!navController.popBackStack()) {
                            // popBackStack returns false when there was nothing to pop. In that
                            // case tabs is pushed and sign_in is removed, so Back does not reopen
                            // the sign-in form.
                            navController.navigate("tabs") {
                                popUpTo("sign_in") { inclusive = true }
                            }
                        }
                    } else {
                        // A false result leads to onboarding, and sign_in is popped so that
                        // leaving onboarding never lands back on it.
                        navController.navigate("onboarding") {
                            popUpTo("sign_in") { inclusive = true }
                        }
                    }
                },
            )
        }

        composable("onboarding") {
            // Popping to tabs with inclusive false removes every entry above tabs and keeps tabs
            // on top. If tabs is not on the stack, nothing is popped.
            OnboardingScreen(
                onComplete = {
                    navController.popBackStack("tabs", inclusive = false)
                },
            )
        }

        composable("tabs") {
            PlayerTabScreen(navController = navController)
        }

        composable(
            route = "coach_profile/{coachId}",
            arguments = listOf(navArgument("coachId") { type = NavType.StringType }),
        ) { entry ->
            val coachId = entry.arguments?.getString("coachId") ?: ""
            CoachProfileScreen(
                coachId = coachId,
                onPurchaseCredits = { id ->
                    navController.navigate(PlayerRoutes.purchaseCredits(id))
                },
                onSubmitForReview = { id ->
                    navController.navigate(PlayerRoutes.reviewSubmission(id))
                },
                onBack = { navController.popBackStack() },
                onSignInRequired = { navController.navigate("sign_in") },
            )
        }

        composable(
            route = "purchase_credits/{coachId}",
            arguments = listOf(navArgument("coachId") { type = NavType.StringType }),
        ) { entry ->
            val coachId = entry.arguments?.getString("coachId") ?: ""
            // Both callbacks pop, returning to the screen that opened the purchase: the coach
            // profile, a conversation or the clip pager.
            PurchaseCreditsScreen(
                coachId = coachId,
                onBack = { navController.popBackStack() },
                onPurchaseCreated = { navController.popBackStack() },
            )
        }

        composable(
            route = "conversation/{conversationId}/{otherUserId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("otherUserId") { type = NavType.StringType },
            ),
        ) { entry ->
            val conversationId = entry.arguments?.getString("conversationId") ?: ""
            // The two ids come from separate path segments. For example, "conversation/a1/b2"
            // yields conversationId "a1" and otherUserId "b2".
            val otherUserId = entry.arguments?.getString("otherUserId") ?: ""
            PlayerConversationScreen(
                conversationId = conversationId,
                otherUserId = otherUserId,
                onBack = { navController.popBackStack() },
                onPurchaseCredits = { coachId ->
                    navController.navigate(PlayerRoutes.purchaseCredits(coachId))
                },
                onFollowUpInput = { convId, clipId ->
                    navController.navigate(PlayerRoutes.followUpInput(convId, clipId))
                },
                onSignInRequired = { navController.navigate("sign_in") },
            )
        }

        composable(
            route = "review_submission/{coachId}",
            arguments = listOf(
                navArgument("coachId") { type = NavType.StringType },
            ),
        ) { entry ->
            val coachId = entry.arguments?.getString("coachId") ?: ""
            ReviewSubmissionScreen(
                coachId = coachId,
                onBack = { navController.popBackStack() },
            )
        }

        // Continuing replaces this entry with camera, so Back from the camera skips the guidance
        // screen.
        composable("practice_guidance") {
            PracticeGuidanceScreen(
                onContinue = {
                    navController.navigate("camera") {
                        popUpTo("practice_guidance") { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }

        composable("camera") {
            CameraScreen(onBack = { navController.popBackStack() })
        }

        composable(
            route = "clip_pager/{startIndex}",
            arguments = listOf(navArgument("startIndex") { type = NavType.IntType }),
        ) { entry ->
            val startIndex = entry.arguments?.getInt("startIndex") ?: 0
            ClipPagerScreen(
                initialPage = startIndex,
                onBack = { navController.popBackStack() },
                onPurchaseCredits = { coachId ->
                    navController.navigate(PlayerRoutes.purchaseCredits(coachId))
                },
                onSignInRequired = { navController.navigate("sign_in") },
            )
        }

        composable(
            route = "follow_up_input/{conversationId}/{clipId}",
            arguments = listOf(
                navArgument("conversationId") { type = NavType.StringType },
                navArgument("clipId") { type = NavType.StringType },
            ),
        ) { entry ->
            val conversationId = entry.arguments?.getString("conversationId") ?: ""
            val clipId = entry.arguments?.getString("clipId") ?: ""
            // Back from here returns to the conversation that navigated to this route.
            FollowUpInputScreen(
                conversationId = conversationId,
                clipId = clipId,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
