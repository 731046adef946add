/*
 * Exercises the coach directory and coach profile. Coaches are seeded as profile rows with price,
 * currency, rating, review count and specialties. The tests check the list's order, search and
 * specialty chips; the profile's credits and reviews; writing and editing a review; and a credit
 * purchase with its payment row. Rows are written straight into the backend before launch, or
 * during a test to play the coach's part, as when a payment is rejected. Waits cover screens that
 * load over the network; plain asserts follow once a wait has shown the screen is loaded.
 */
package com.landato.player.coaches

import android.graphics.Bitmap
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.landato.player.AppTest
import com.landato.stubs.supabase.SupabaseStandIn
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoachesTest : AppTest() {

    /**
     * Every coach here is priced in CNY, which the screens show with the ¥ sign.
     */
    private fun coach(id: String, name: String, price: Int, rating: Double, reviews: Int, vararg specs: String) =
        profile(id, name, "coach", buildJsonObject {
            put("session_price", price); put("session_currency", "CNY")
            put("rating", rating); put("review_count", reviews)
            // Specialties are stored as a JSON array of lowercase words. The list shows them
            // capitalized and joined by commas.
            putJsonArray("specialties") { specs.forEach { add(it) } }
        })

    /** Stored out of rating order, so the list's order comes from the app. */
    private fun threeCoaches() {
        // Ratings put c1 (4.8) first, c2 (4.2) second and c3 (3.9) last. c2's price of 0 makes it
        // the free coach.
        coach("c3", "Cy Chip", 80, 3.9, 1, "volley")
        coach("c1", "Ann Ace", 100, 4.8, 12, "forehand", "serve")
        coach("c2", "Bob Baseline", 0, 4.2, 3, "backhand", "footwork")
    }

    private fun openCoach(name: String) {
        launch()
        compose.onNodeWithText("Coaches").performClick()
        waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    /**
     * onNode fails unless exactly one node accepts text, so this also checks that the list screen
     * has a single text field.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Taps a button on a screen that may need scrolling to reach it. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Numbers stay JSON numbers and everything else becomes a JSON string, so rating 4 stays
     * numeric while ids are stored as text.
     */
    private fun row(table: String, vararg pairs: Pair<String, Any>) = SupabaseStandIn.insert(table, JsonObject(
        pairs.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) }
    ))

    /**
     * toString of a JSON string keeps its quotes, which are trimmed here. Numbers come back as
     * their text, so 4 reads as 4 and 500.0 as 500.0.
     */
    private fun JsonObject.text(key: String) = this[key].toString().trim('"')

    @Test fun listIsSortedByRatingAndNarrowsBySearchAndChip() {
        threeCoaches()
        launch()
        compose.onNodeWithText("Coaches").performClick()
        waitForText("Cy Chip")
        // Compares the top edge of each name. When the tops are already sorted, the rows run c1,
        // c2, c3 from top to bottom.
        val tops = listOf("Ann Ace", "Bob Baseline", "Cy Chip").map { compose.onNodeWithText(it).getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        // Price 100 in CNY shows as ¥100/session and price 0 as Free. The specialties forehand and
        // serve show as Forehand, Serve.
        listOf("¥100/session", "Free", "★ 4.8", "Forehand, Serve").forEach { compose.onNodeWithText(it).assertExists() }

        // The lowercase query bob still finds c2's name and hides c1.
        search("bob")
        compose.onNodeWithText("Bob Baseline").assertExists()
        compose.onNodeWithText("Ann Ace").assertDoesNotExist()
        // Specialties are searched too: volley finds c3 and hides c2.
        search("volley")
        compose.onNodeWithText("Cy Chip").assertExists()
        compose.onNodeWithText("Bob Baseline").assertDoesNotExist()
        search("")
        // Once the query is cleared, the Forehand chip keeps c1 and drops c3. The wait covers the
        // list refiltering.
        compose.onNodeWithText("Forehand").performClick()
        waitFor { compose.onAllNodesWithText("Cy Chip").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ann Ace").assertExists()
        // All clears the chip, so the empty result below comes from the query zzz alone.
        compose.onNodeWithText("All").performClick()
        search("zzz")
        compose.onNodeWithText("No coaches found").assertExists()
    }

    @Test fun profileShowsCoachCreditsAndLatestReviews() {
        threeCoaches()
        val player = signedInPlayer()
        // A balance of 3 credits for this player with c1 only.
        row("credit_balances", "player_id" to player, "coach_id" to "c1", "credits_remaining" to 3)
        (1..4).forEach { day ->
            row("reviews", "coach_id" to "c1", "player_id" to "p$day", "rating" to day, "comment" to "Review $day",
                "created_at" to "2024-01-0${day}T10:00:00.000Z")
        }
        // Four reviews are seeded with ratings 1 to 4 and increasing created_at. The profile must
        // show the newest three, so Review 1 must be absent.
        openCoach("Ann Ace")
        waitForText("★ 4.8 · 12 reviews")
        listOf("¥100/session", "Forehand, Serve", "3 credits remaining", "Purchase credits", "Review 4", "Review 3", "Review 2")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Four filled stars and one empty one match the newest review's rating of 4 out of 5.
        compose.onNodeWithText("★★★★☆").assertExists()
        compose.onNodeWithText("Review 1").assertDoesNotExist()
        // Without a clip sent to the coach, the player is told why there is no review button.
        waitForText("Only players who have sent this coach a clip", substring = true)
        // No conversation links this player to c1, so the write button must not appear.
        compose.onNodeWithText("Write a review").assertDoesNotExist()

        // A free coach sells no credits.
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Bob Baseline")
        compose.onNodeWithText("Bob Baseline").performClick()
        // Waiting for c2's Free label confirms its profile has loaded before its absences are
        // checked.
        waitForText("Free")
        compose.onNodeWithText("Purchase credits").assertDoesNotExist()
        compose.onNodeWithText("credits remaining", substring = true).assertDoesNotExist()
    }

    @Test fun signedOutPurchaseAsksForSignIn() {
        threeCoaches()
        // No player is signed in, so no balance line shows and tapping purchase must ask for
        // sign-in.
        openCoach("Ann Ace")
        waitForText("Purchase credits")
        compose.onNodeWithText("credits remaining", substring = true).assertDoesNotExist()
        tap("Purchase credits")
        waitForText("Sign in to work with a coach")
    }

    @Test fun studentWritesAndEditsReview() {
        threeCoaches()
        val player = signedInPlayer()
        // A conversation with a message sent by the player to c1 is what the review button appears
        // for, unlike in the profile test.
        val conversation = row("conversations", "player_id" to player, "coach_id" to "c1")
        row("messages", "conversation_id" to conversation.text("id"), "sender_id" to player, "message_type" to "video")
        openCoach("Ann Ace")
        waitForText("Write a review")
        tap("Write a review")
        // Star buttons are found by content descriptions such as 4 stars. The wait covers the form
        // opening.
        waitFor { compose.onAllNodesWithContentDescription("4 stars").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("4 stars").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Great forehand tips")
        compose.onNodeWithText("Submit review").performClick()
        waitFor { SupabaseStandIn.rows("reviews").isNotEmpty() }
        val review = SupabaseStandIn.rows("reviews").single()
        // The numeric rating reads back through text() as 4.
        assertEquals(listOf("4", "Great forehand tips", player, "c1"), listOf("rating", "comment", "player_id", "coach_id").map { review.text(it) })

        // Back on the profile, the review is listed and can be edited from where it was left.
        waitForText("Edit your review")
        waitForText("Great forehand tips")
        // The edit form must open with the saved comment already in its field.
        tap("Edit your review")
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Great forehand tips")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("2 stars").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Changed my mind")
        compose.onNodeWithText("Submit review").performClick()
        // The text field disappearing shows the form has closed after the update.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitForText("Changed my mind")
        // single() shows that the edit updated the existing row and did not add a second one.
        val edited = SupabaseStandIn.rows("reviews").single()
        assertEquals(listOf("2", "Changed my mind"), listOf(edited.text("rating"), edited.text("comment")))
    }

    @Test fun purchaseStoresPendingPaymentAndRejectedCanBeResubmitted() {
        threeCoaches()
        val player = signedInPlayer()
        // A small valid PNG is stored as the WeChat QR image, at the path the payment_methods row
        // points to.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        SupabaseStandIn.putFile("payment_qr", "c1/wechat.png", png)
        row("payment_methods", "coach_id" to "c1", "method_type" to "wechat", "qr_code_storage_path" to "c1/wechat.png")
        openCoach("Ann Ace")
        waitForText("Purchase credits")
        tap("Purchase credits")
        waitForText("5 credits")
        compose.onNodeWithText("5 credits").performClick()
        // 5 credits at c1's price of 100 per session gives Total: ¥500.
        waitForText("Total: ¥500")
        // Waits for the QR image, described as WeChat Pay, to load before the payment is
        // confirmed.
        waitFor { compose.onAllNodesWithContentDescription("WeChat Pay").fetchSemanticsNodes().isNotEmpty() }
        tap("I have paid")

        // The claim is stored unpaid and the screen returns to the profile; no credits are granted.
        waitFor { SupabaseStandIn.rows("payments").isNotEmpty() }
        val payment = SupabaseStandIn.rows("payments").single()
        // The amount reads back as 500.0, so it is stored as a decimal. It is checked alongside
        // pending status, CNY, the player and the wechat method.
        assertEquals(listOf("pending", "5", "500.0", "CNY", player, "wechat"),
            listOf("status", "credit_count", "amount", "currency", "player_id", "payment_method").map { payment.text(it) })
        // The profile shows 0 credits and no credit_balances row exists: claiming a payment grants
        // nothing.
        waitForText("0 credits remaining")
        assertTrue(SupabaseStandIn.rows("credit_balances").isEmpty())

        // A rejected claim shows on the purchase screen and can be sent again.
        SupabaseStandIn.update("payments", payment.text("id"), buildJsonObject { put("status", "rejected") })
        // The rejection was written straight to the payment row, and reopening the purchase screen
        // must show it.
        tap("Purchase credits")
        waitForText("Payment rejected by the coach")
        compose.onNodeWithText("Resubmit").performClick()
        // Resubmitting must set the same single payment back to pending, not add a second one.
        waitFor { SupabaseStandIn.rows("payments").single().text("status") == "pending" }
        waitForText("Payment pending", substring = true)
    }
}
