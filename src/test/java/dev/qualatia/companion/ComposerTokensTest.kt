/*
 * Checks the composer's token model. Tokens inserted into a draft are stored as markup in its
 * text, parsed back into segments and materialized into the text that is sent. Further cases cover
 * reading the query after the last token, turning typed text into a token on an exact name,
 * building the slash catalog from native, host and skill commands, and deleting whole tokens.
 */
package dev.qualatia.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The prompt bar's tokens: slash commands, @files and agent mentions in the draft (T2). */
class ComposerTokensTest {
    private val review = slashCatalog("plain").first { it.name == "review" }
    private val readme = ComposerToken(TokenPrefix.File, "README.md", "README.md")
    /**
     * The name contains a closing bracket that the markup must survive, and its key and value
     * differ from the name.
     */
    private val source = ComposerToken(TokenPrefix.File, "a].kt", "src/a].kt", key = "src/a].kt")

    @Test
    fun tokensRoundTripThroughTheDraftAndSendTheirValues() {
        // Inserting a token replaces the partial query at the end of the text, here /rev.
        var draft = insertToken(TokenDraft("please /rev"), review)
        draft = insertToken(TokenDraft(draft.text + "@a"), source)
        draft = insertToken(draft, ComposerToken(TokenPrefix.Agent, "Code Bot", "claude code"))

        // Parsing the markup and joining the segments again gives back the same text.
        assertEquals(draft.text, joinComposerSegments(parseComposerSegments(draft.text)))
        val tokens = parseComposerSegments(draft.text).filterIsInstance<ComposerSegment.Token>().map { it.token }
        assertEquals(listOf("review", "a].kt", "Code Bot"), tokens.map { it.name })
        assertEquals(listOf("/review", "src/a].kt", "claude code"), tokens.map { it.value })
        // Materializing sends each token's value: slash and file tokens as plain text, and the
        // agent as a link with its value percent-encoded. Each token is followed by a space.
        assertEquals("please /review src/a].kt [&Code Bot](qualatia://agent/claude%20code) ", draft.materialize())
        // A malformed token stays text.
        assertEquals("[@:x](y", TokenDraft("[@:x](y").materialize())
        // Markup containing an invalid percent escape is also kept as plain text.
        assertEquals("[&a](qualatia://agent/%)", TokenDraft("[&a](qualatia://agent/%)").materialize())
    }

    @Test
    fun aQueryIsReadAfterTheLastTokenAndCommitsOnAnExactName() {
        // The query records its prefix, the text after that prefix and the prefix's index, here 3.
        assertEquals(TokenQuery(TokenPrefix.Slash, "co", 3), lastTokenQuery("hi /co"))
        // A slash inside a word does not start a query.
        assertNull(lastTokenQuery("a/b"))
        val afterToken = review.markup() + " @RE"
        // Text inside an earlier token's markup is not searched, so the query is the @RE that
        // follows it.
        assertEquals(TokenQuery(TokenPrefix.File, "RE", afterToken.length - 3), lastTokenQuery(afterToken))
        // RE matches README.md regardless of case, while text with no prefix yields null rather
        // than an empty list.
        assertEquals(listOf(readme), matchingTokens("@RE", emptyList(), listOf(readme, source), emptyList()))
        assertNull(matchingTokens("plain", emptyList(), listOf(readme), emptyList()))

        val slash = listOf(review)
        assertEquals("/rev", applyTextChange(TokenDraft(), "/rev", slash).text)
        // Typed text stays plain until it equals a command name; then it becomes that token
        // followed by a space.
        assertEquals(review.markup() + " ", applyTextChange(TokenDraft(), "/review", slash).text)
        // A command name that appears inside a path is not committed.
        assertEquals("ls /docs/review ", applyTextChange(TokenDraft(), "ls /docs/review ", slash).text)
        assertEquals("x " + readme.markup() + " ", applyTextChange(TokenDraft(), "x @readme.md ", slash, files = listOf(readme)).text)
        // A hash word ended by a space is committed to a token whose label keeps the hash.
        assertEquals("#todo", parseComposerSegments(applyTextChange(TokenDraft(), "#todo ", slash).text)
            .filterIsInstance<ComposerSegment.Token>().single().token.label)

        // The host's own command of a name replaces the native one; skills follow.
        val hostReview = ComposerToken(TokenPrefix.Slash, "review", "/review --host", key = "host:review")
        val skill = ComposerToken(TokenPrefix.Slash, "lint", "/skill:lint", key = "skill:lint")
        val catalog = slashCatalog("plain", host = listOf(hostReview), skills = listOf(skill, skill))
        // Native commands come first in this order, the host's review takes the place of the
        // native one, and the duplicated skill appears only once, at the end.
        assertEquals(listOf("compact", "init", "review", "help", "lint"), catalog.map { it.name })
        assertEquals("/review --host", catalog[2].value)
    }

    @Test
    fun backspaceTakesAWholeTokenOrOneCharacter() {
        val token = review.markup()
        // Backspace right after a token's trailing space removes the whole token but keeps the
        // spaces around it.
        assertEquals("x  ", deleteComposerTokenBehind("x $token "))
        // When there is no token directly behind the caret, only one character is removed.
        assertEquals("x $token a", deleteComposerTokenBehind("x $token ab"))
        assertEquals("ab", deleteComposerTokenBehind("abc"))
        // Segment 1 is the token that sits between the two text segments.
        assertEquals("x  ", removeComposerSegment("x $token ", 1))
    }
}
