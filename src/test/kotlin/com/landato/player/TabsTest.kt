/*
 * Checks the bottom tabs with nothing seeded. After launch the Practice tab is selected and shows
 * its start button. Then each other tab is clicked in turn, must become selected, and must show
 * its signed-out or empty-state text.
 */
package com.landato.player

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest : AppTest() {
    /**
     * Matching on selectability as well as text picks out the tab itself and no other node with
     * the same label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    @Test fun eachTabShowsItsScreen() {
        launch()
        tab("Practice").assertIsSelected()
        compose.onNodeWithText("Start practice").assertExists()
        mapOf(
            "Clips" to "No clips yet: record some in Practice",
            "Coaches" to "Search by name or specialty",
            "Coaching" to "Sign in to message coaches",
            "Profile" to "Sign in to set up your profile",
        ).forEach { (label, shown) ->
            tab(label).performClick()
            tab(label).assertIsSelected()
            // Other tabs load over the network, so their text is waited for rather than asserted
            // at once.
            waitForText(shown)
        }
    }
}
