package com.landato.player.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.landato.player.AppTest
import com.landato.stubs.supabase.SupabaseStandIn
import java.io.File
import java.net.URL
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    /**
     * Reads one column of the only profiles row as text. It gives null when the column is absent
     * or JSON null, and single() fails unless there is exactly one row.
     */
    private fun column(name: String) =
        SupabaseStandIn.rows("profiles").single()[name]?.jsonPrimitive?.contentOrNull

    private fun openProfile() {
        signedInPlayer(name = "Pat Player")
        launch()
        // isSelectable picks the selectable navigation item among the nodes showing "Profile".
        compose.onNode(hasText("Profile") and isSelectable()).performClick()
        waitForText("Pat Player")
    }

    /** Taps "Change photo" and picks a real image file; returns the file. */
    private fun pickImage(): File {
        val image = File.createTempFile("avatar", ".png").apply {
            val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithText("Change photo").performClick()
        // Robolectric opens no picker. The shadow records the started intent, and receiveResult
        // hands the file's Uri back to the activity as if a user had chosen it.
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        return image
    }

    @Test fun playerRenamesChangesAvatarAndSignsOut() {
        openProfile()

        compose.onNodeWithText("Display name").performTextReplacement("Pat Pro")
        compose.onNodeWithText("Save").performClick()
        waitFor { column("display_name") == "Pat Pro" }
        // Once the save is reflected, the old name must be gone from every node, not just the text
        // field.
        waitFor { compose.onAllNodesWithText("Pat Player").fetchSemanticsNodes().isEmpty() }

        val image = pickImage()
        waitFor { column("avatar_url") != null }
        // The stored URL must be reachable and must serve exactly the uploaded PNG bytes.
        assertArrayEquals(image.readBytes(), URL(column("avatar_url")).readBytes())
        // The avatar node is found by its content description, which must match the new display
        // name. Loading is allowed up to 10 s.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Pat Pro")).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("Sign out").performClick()
        waitForText("Sign in to set up your profile")
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Create account")
    }

    @Test fun aNameOrPhotoThatIsNotSavedIsShown() {
        openProfile()
        val failed = "Your change could not be saved"
        compose.onNodeWithText("Display name").performTextReplacement("Pat Pro")
        SupabaseStandIn.stop()
        try {
            compose.onNodeWithText("Save").performClick()
            waitForText(failed)
        } finally {
            SupabaseStandIn.start()
        }
        // With the server back, the retry must both store the name and clear the error text.
        compose.onNodeWithText("Save").performClick()
        waitFor { column("display_name") == "Pat Pro" && compose.onAllNodesWithText(failed).fetchSemanticsNodes().isEmpty() }

        SupabaseStandIn.stop()
        try {
            // A failed photo upload must show the same message as a failed name save.
            pickImage()
            waitForText(failed)
        } finally {
            SupabaseStandIn.start()
        }
    }
}
