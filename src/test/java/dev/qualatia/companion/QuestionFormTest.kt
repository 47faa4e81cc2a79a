/*
 * Tests how QuestionForm turns a PendingQuestion into form questions and turns the chosen answers
 * back into the JSON content sent as the reply. It covers a schema with several questions and a
 * plain single question.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue
import org.junit.Assert.assertEquals
import org.junit.Test

class QuestionFormTest {
    @Test
    fun schemaQuestionsAreAnsweredAsAFormMap() {
        val request = PendingQuestion.from(
            JsonValue.parse(
                """{"event":{"request":{"question_id":"q1","prompt":"Pick","requested_schema":{"required":["lang"],"x-dimo-questions":[
                   {"id":"lang","question":"Language?","options":[{"label":"(Recommended) Kotlin","value":"kt"},{"label":"Java","value":"java"}]},
                   {"id":"tools","question":"Tools?","multiSelect":true,"options":[{"label":"git"},{"label":"make"}]}]}}}}""",
            ),
        )!!
        val questions = QuestionForm.questions(request)
        assertEquals(listOf("Language?", "Tools?"), questions.map { it.title })
        // A "(Recommended)" prefix on the label marks the option as recommended.
        assertEquals(listOf(true, false), questions[0].options.map { it.recommended })
        assertEquals(listOf(true, false), questions.map { it.required })
        val content = QuestionForm.content(
            request,
            questions,
            mapOf("lang" to QuestionAnswer(selected = listOf("kt")), "tools" to QuestionAnswer(selected = listOf("git"), customText = " ninja ", useCustom = true)),
        )
        // The single-select answer becomes a bare value, and the multi-select one becomes an array
        // with the trimmed custom text placed after the selected options.
        assertEquals("""{"lang":"kt","tools":["git","ninja"]}""", content.encode())
    }

    @Test
    fun aPlainQuestionIsAnsweredAsText() {
        val request = PendingQuestion.from(JsonValue.parse("""{"question_id":"q2","question":"Continue?","options":["Yes","No"]}"""))!!
        val questions = QuestionForm.questions(request)
        assertEquals("answer", questions.single().id)
        // A plain question's reply is a text field, filled from the chosen option or, with
        // useCustom, from the typed text.
        assertEquals("""{"text":"No"}""", QuestionForm.content(request, questions, mapOf("answer" to QuestionAnswer(selected = listOf("No")))).encode())
        assertEquals("""{"text":"later"}""", QuestionForm.content(request, questions, mapOf("answer" to QuestionAnswer(customText = "later", useCustom = true))).encode())
    }
}
