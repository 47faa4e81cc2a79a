/*
 * Exercises the pure helpers behind the collaboration chat. These merge message pages with
 * streaming drafts, pull card and handoff markup out of message text, find the mention under the
 * caret and resolve bot avatars. The msg builder fills in defaults, so each case sets only the
 * fields it tests. A draft is a streaming message with a null id and a turn id, and the assertions
 * show it is listed as draft: followed by that turn id.
 */
package dev.qualatia.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the collaboration chat rests on: merging and paging, structured messages, mentions, avatars. */
class CollabRulesTest {
    private fun msg(id: String?, seq: Int, sender: String = "Ada", content: String = "m$seq", streaming: Boolean = false, turn: String? = null, op: String? = null, replyTo: String? = null) =
        CollabSpaceMessage(rawId = id, seq = seq, streaming = streaming, turnId = turn, operationId = op, inReplyTo = replyTo,
            envelope = CollabMessageEnvelope(sender = sender, content = content))

    @Test
    fun pagesMergeInSeqOrderAndSettledMessagesReplaceTheirDrafts() {
        val newest = listOf(msg("c", 3), msg("d", 4))
        val older = listOf(msg("a", 1), msg("b", 2), msg("c", 3))
        // Pages that overlap at c merge into one list sorted by seq, with each id appearing once.
        assertEquals(listOf("a", "b", "c", "d"), mergeCollabMessages(newest, older).map { it.id })
        // A full reload drops what the page no longer holds.
        assertEquals(listOf("a"), mergeCollabMessages(newest, listOf(msg("a", 1)), isIncremental = false).map { it.id })
        // A draft trails the list; its settled message takes its place and keeps the reply target.
        val draft = msg(null, 0, content = "Checking", streaming = true, turn = "t1", replyTo = "a")
        val withDraft = mergeCollabMessages(newest, listOf(draft))
        // An incremental merge places the draft after the settled messages.
        assertEquals(listOf("c", "d", "draft:t1"), withDraft.map { it.id })
        val settled = mergeCollabMessages(withDraft, listOf(msg("e", 5, content = "Checking done", turn = "t1")))
        // The settled message e carries the same turn id as the draft, so it replaces the draft
        // instead of appearing beside it.
        assertEquals(listOf("c", "d", "e"), settled.map { it.id })
        // An own message sent again under its operation id stays one message.
        val sent = mergeCollabMessages(settled, listOf(msg("f", 6, op = "op1"), msg("f2", 6, op = "op1")))
        // Two messages sharing an operation id collapse into one, and the later one, f2, wins.
        assertEquals(listOf("c", "d", "e", "f2"), sent.map { it.id })
        // The tail page without drafts ends the drafts shown; a live draft of the same sender stays.
        val live = msg(null, 0, streaming = true, turn = "t2")
        // A tail page that holds no drafts removes the live draft.
        assertEquals(listOf("c", "d"), reconcileCollabStreamingDrafts(newest + live, newest).map { it.id })
        // A page carrying another draft, t3, from the same default sender keeps the draft already
        // shown, t2, and t3 does not appear.
        assertEquals(listOf("c", "d", "draft:t2"), reconcileCollabStreamingDrafts(newest + live, listOf(msg(null, 0, streaming = true, turn = "t3"))).map { it.id })
        // Replies find their parent under the bare or the prefixed id.
        val lookup = buildCollabMessageLookup(newest)
        // The space-message URI form of an id resolves to the same message as the bare id.
        assertEquals("c", lookupCollabReplyMessage(lookup, "qualatia://space-message/c")?.id)
        // A blank id finds nothing.
        assertNull(lookupCollabReplyMessage(lookup, " "))
    }

    @Test
    fun structuredMessagesLoseTheirCardsAndHandoffsToFieldsAndPreviews() {
        val parsed = parseCollabStructuredMessage(
            "Plan ready.\n\n\n\n<card id=\"c1\" kind=\"Approval\"><action>Deploy &amp; tag</action><command>make deploy</command></card>" +
                "<handoff from=\"Ada\" to=\"Bob\"><ask>Fix</ask><done>Tests</done></handoff>",
        )
        // Structured blocks are cut out of the visible text, and the blank lines left around them
        // are trimmed.
        assertEquals("Plan ready.", parsed.cleanText)
        // Card kinds are lower-cased, and entities such as &amp; in the body are unescaped.
        assertEquals(listOf("c1" to "approval"), parsed.cards.map { it.id to it.kind })
        assertEquals("Deploy & tag", parsed.cards[0].body)
        assertEquals(Triple("Ada", "Bob", "Fix"), parsed.handoffs[0].let { Triple(it.from, it.to, it.summary) })
        val mixed = parseCollabStructuredMessage("<handoff from=\"Ada\"/>Over to you.<handoff from=\"Bob\"><ask>Fix</ask></handoff>")
        assertEquals("Over to you.", mixed.cleanText)
        // Handoffs come out with Bob's full element before Ada's self-closing one, not in the
        // order they appear in the text.
        assertEquals(listOf("Bob", "Ada"), mixed.handoffs.map { it.from })
        val ask = parseCollabStructuredMessage("<card id='q'><question>Tea?</question><options>tea | coffee ||</options></card>").cards.single()
        // Options are split on the bar and trimmed, and empty entries are dropped.
        assertEquals(listOf("tea", "coffee"), ask.options)
        assertEquals("[提问] Tea?", collabMessagePreviewText("<card id='q'><question>Tea?</question></card>"))
        // A preview replaces a block with a bracketed label and its text; a handoff's parts are
        // joined with a middle dot.
        assertEquals("[交接] Fix · Tests", collabMessagePreviewText("<handoff from='Ada'>Fix<step>Tests</step></handoff>"))
        // A block still streaming hides what follows it; long text folds.
        assertEquals("Before", parseCollabStructuredMessage("Before\n<card id=\"x\"><question>half").cleanText)
        // Thirteen lines are enough to make the message collapsible.
        assertEquals(true, parseCollabStructuredMessage((1..13).joinToString("\n")).isCollapsible)
    }

    @Test
    fun aMentionIsTheAtWordBeforeTheCaretAndPickingOneReplacesIt() {
        val token = mentionTokenAt("hi @bo there", 6)!!
        // The token runs from the @ at index 3 to the caret at 6, and the text between them is the
        // query.
        assertEquals(MentionToken(3, 6, "bo"), token)
        // The name is inserted followed by a space, and the caret moves to 8, just past that
        // space; the original space stays after it.
        assertEquals("hi @Bob  there" to 8, applyMention("hi @bo there", token, "Bob"))
        // An @ inside a word is not a mention, and neither is one separated from the caret by a
        // space.
        assertNull(mentionTokenAt("a@b", 3))
        assertNull(mentionTokenAt("@bo x", 5))
        // A caret beyond the text is clamped to the text's end.
        assertEquals(MentionToken(0, 1, ""), mentionTokenAt("@", 99))
    }

    @Test
    fun anAvatarIsReadFromItsJsonOrShapeNameAndOtherwiseDerivedFromTheName() {
        val chosen = CollabBotAvatarConfig("#FF2994", BotAvatarShape.Heart, BotAvatarExpression.Happy)
        // A round trip through JSON gives back the same avatar, with its colour lower-cased.
        assertEquals(chosen.copy(color = "#ff2994"), CollabBotAvatarConfig.resolve(chosen.getJsonString(), null, "Ada"))
        // A bare shape name is matched after trimming and regardless of case.
        assertEquals(BotAvatarShape.Cloud, CollabBotAvatarConfig.resolve(" CLOUD ", null, "Ada").shape)
        // When the JSON is unreadable, the separate colour is used instead, with its three-digit
        // form expanded to six digits and lower-cased.
        assertEquals("#aabbcc", CollabBotAvatarConfig.resolve("{not json", "#AbC", "Ada").color)
        // With no JSON and an invalid colour, the result falls back to the avatar derived from the
        // name.
        assertEquals(CollabBotAvatarConfig.derive("Ada"), CollabBotAvatarConfig.resolve(null, "zz", "Ada"))
        // The name Master, even padded with spaces, derives the default master avatar.
        assertEquals(CollabBotAvatarConfig.defaultMaster, CollabBotAvatarConfig.derive(" Master "))
    }
}
