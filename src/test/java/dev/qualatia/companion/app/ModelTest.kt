/*
 * Exercises the model's pairing, stored credential, event socket and revocation handling through
 * the harness. Each test checks both the model's state flow and what the desktop host records.
 * pair brings the app to a settled connection first. The stores are built afresh from the
 * application context to read what was persisted.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.data.CredentialStore
import dev.qualatia.companion.app.data.ProfileStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The model's jobs through the model as MainActivity creates it, against the desktop
 * stand-in. Sending a prompt and folding in its reply: TimelineJobsTest (t1, t2).
 */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    @get:Rule val app = AppHarness()


    /** Pairs and waits until the app has settled: online, its catalog loaded and its event socket open. */
    private fun pair() {
        app.launchPaired()
        // Exactly one open socket is required, so later checks on openSockets start from a single
        // socket.
        app.until { app.online() && app.model.state.value.catalog != null && app.host.openSockets().size == 1 }
    }

    @Test
    fun aPairingIsSavedAndTheNextStartConnectsWithIt() {
        val first = app.launchPaired()
        app.until { app.online() }
        // The saved profiles hold only this host, and the stored credential equals the token the
        // host issued to its single device.
        assertEquals(listOf(app.host.hostId), ProfileStore(app.app).load().profiles.map { it.hostId })
        assertEquals(app.host.devices().single().token, CredentialStore(app.app).get(app.host.hostId))
        // The second launch has no link, so it must connect with the stored pairing; still one
        // device shows no new pairing took place.
        first.close()
        app.launch()
        app.until { app.online() }
        assertEquals(1, app.host.devices().size)
    }

    @Test
    fun openingADesktopConversationAttachesAndBuildsItsTimeline() {
        val desktop = app.host.conversations
        val id = (desktop.call("conversation_create", JSONObject().put("workspaceId", desktop.workspaces.first().id)
            .put("agentId", "plain").put("title", "From the desk").put("initialPrompt", "hello")) as JSONObject).getString("id")
        pair()
        app.model.openConversation(id)
        // openSockets gives each socket's attached conversation ids, so this waits until the one
        // socket is attached to this conversation alone.
        app.until { app.host.openSockets() == listOf(setOf(id)) }
        // The initial prompt hello is one word, so the reply row reads You wrote 1 words.
        app.until { app.model.state.value.timeline?.rows.orEmpty().any { "You wrote 1 words" in it.body } }
        assertEquals("From the desk", app.model.state.value.timeline!!.title)
    }

    @Test
    fun aRevokedDeviceLosesItsStoredCredentialAndGoesOffline() {
        pair()
        app.host.revokeDevice(app.host.devices().single().id)
        // Revocation empties the profiles in state, then the stored credential and the saved
        // profiles are checked, along with offline state and a notice.
        app.until { app.model.state.value.profiles.isEmpty() }
        assertNull(CredentialStore(app.app).get(app.host.hostId))
        assertTrue(ProfileStore(app.app).load().profiles.isEmpty())
        assertEquals(ConnectionState.Offline, app.model.state.value.connection)
        assertEquals("电脑已收回本机的连接授权，请重新连接", app.model.state.value.notice)
    }

    @Test
    fun aDroppedSocketIsOpenedAgain() {
        pair()
        // After the host drops every socket, the app must open exactly one again and return
        // online.
        app.host.dropSockets()
        app.until { app.host.openSockets().size == 1 && app.online() }
    }
}
