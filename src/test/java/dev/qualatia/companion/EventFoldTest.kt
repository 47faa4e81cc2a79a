/*
 * Feeds protocol events and timeline rows into a TimelineSession through EventFold and checks the
 * snapshot that results. One test follows a turn from its creation through streamed text, a
 * permission request and its answer to completion. The other tests cover the rate-limit banner and
 * the merging of timeline rows by revision. Payloads are written as JSON text and parsed with
 * JsonValue.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.remote.v1.RemoteEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventFoldTest {
    private fun event(sequence: Long, kind: String, payload: String) = RemoteEvent(sequence, kind, JsonValue.parse(payload))

    @Test
    fun eventsFoldIntoOneTurnAndRepeatedOrOlderSequencesAreDropped() {
        val session = TimelineSession()
        // Sequences 3 and 2 arrive again after 3; the fold drops them, so the text reads Hello
        // only once.
        EventFold.applyAll(
            session,
            listOf(
                event(1, "user_turn_created", """{"turn_id":"t1","text":"run ls"}"""),
                event(2, "assistant_text_delta", """{"turn_id":"t1","text":"Hel"}"""),
                event(3, "assistant_text_delta", """{"turn_id":"t1","text":"lo"}"""),
                event(3, "assistant_text_delta", """{"turn_id":"t1","text":"lo"}"""),
                event(2, "assistant_text_delta", """{"turn_id":"t1","text":"Hel"}"""),
                event(4, "permission_requested", """{"request":{"permission_id":"p1","tool_name":"Bash",
                    "options":[{"option_id":"a1","label":"Allow always"},{"option_id":"r1","label":"Deny"}],
                    "tool_call":{"fields":{"rawInput":{"command":["ls","-la"],"description":"List files"}}}}}"""),
            ),
        )
        var view = session.snapshot()
        // The user turn becomes one row, and the text deltas are joined into a single assistant
        // row.
        assertEquals(listOf("user" to "run ls", "assistant" to "Hello"), view.rows.filter { it.kind != "permission_requested" }.map { it.kind to it.body })
        // The session counts as running until the turn completes.
        assertTrue(view.isThinkingOrRunning)
        val prompt = view.permissionPrompt!!
        // The command list from the tool call's raw input is joined with spaces.
        assertEquals("ls -la", prompt.command)
        assertEquals(PermissionCategory.Terminal, prompt.category)
        // Option kinds are inferred from the labels, Allow always and Deny, since the payload
        // gives none.
        assertEquals(listOf("allow_always", "reject_once"), prompt.options.map { it.kind })
        // With only an always option on offer, a request for once still resolves to it.
        assertEquals("a1", prompt.resolveAllowOption(PermissionAllowScope.Once)!!.id)
        // This session's allowance takes a once option over an always one.
        val offered = prompt.copy(options = listOf(PermissionOption("a1", "Allow always", "allow_always"), PermissionOption("o1", "Allow once")))
        assertEquals("o1", offered.resolveAllowOption(PermissionAllowScope.Session)!!.id)
        assertEquals("r1", prompt.rejectOption!!.id)
        // The open request is the single pending item.
        assertEquals(PendingKind.Permission, EventFold.pendingItems(session).single().kind)

        EventFold.apply(session, event(5, "permission_responded", """{"permission_id":"p1"}"""))
        // Answering by permission id clears the prompt, and completion ends the running state.
        EventFold.apply(session, event(6, "turn_completed", "{}"))
        view = session.snapshot()
        assertNull(view.permissionPrompt)
        assertFalse(view.isThinkingOrRunning)
        assertTrue(EventFold.pendingItems(session).isEmpty())
        // The last applied sequence is kept in the snapshot.
        assertEquals(6, view.lastSequence)
    }

    @Test
    fun aRateLimitedTurnShowsWhenTheQuotaComesBack() {
        val session = TimelineSession()
        EventFold.apply(session, event(1, "user_turn_created", """{"turn_id":"t1","text":"go"}"""))
        EventFold.apply(
            session,
            event(2, "turn_failed", """{"error":{"kind":"rate_limited","message":"limit","raw":{"resets_at":1700000000,"retry_after_seconds":30}}}"""),
        )
        val banner = session.snapshot().rateLimit!!
        // The reset time, given in seconds, becomes milliseconds.
        assertEquals(1_700_000_000_000L, banner.resetAtMs)
        assertEquals(30L, banner.retryAfterSeconds)
        EventFold.apply(session, event(3, "turn_completed", "{}"))
        // Completing the turn clears the banner.
        assertNull(session.snapshot().rateLimit)
    }

    @Test
    fun timelineRowsKeepTheHighestRevisionInServerOrder() {
        val session = TimelineSession()
        EventFold.applyTimelineRows(
            session,
            listOf(
                JsonValue.parse("""{"row_id":"r1","revision":2,"row":{"kind":"message_turn","turn":{"id":"u1","role":"user","text":"new"}}}"""),
                JsonValue.parse("""{"row_id":"r2","revision":1,"row":{"kind":"message_turn","turn":{"id":"a1","role":"assistant","blocks":[{"type":"text","text":"answer"}]}}}"""),
                JsonValue.parse("""{"row_id":"r1","revision":1,"row":{"kind":"message_turn","turn":{"id":"u1","role":"user","text":"old"}}}"""),
            ),
        )
        // Revision 2 of r1 wins over its later revision 1, and the rows stay in the order they
        // first appeared, r1 then r2.
        assertEquals(listOf("new", "answer"), session.snapshot().rows.map { it.body })
    }
}
