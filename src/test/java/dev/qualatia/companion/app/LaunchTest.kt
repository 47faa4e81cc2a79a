/*
 * Checks the plainest start: a pairing link must bring the model online, show the tabs, and show
 * the connected status text.
 */
package dev.qualatia.companion.app

import androidx.compose.ui.test.onNodeWithText
import dev.qualatia.companion.ConnectionState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val app = AppHarness()

    @Test
    fun aPairingLinkPairsAndShowsTheTabs() {
        app.launchPaired()
        app.until { app.model.state.value.connection == ConnectionState.Online }
        app.untilShown("看板")
        app.compose.onNodeWithText("已连接").assertExists()
    }
}
