/*
 * Renders a pending question as an editable form and submits the collected answers. The questions
 * come from QuestionForm.questions, and the answers live in a snapshot state map keyed by question
 * id. Each tap or keystroke replaces that question's QuestionAnswer with an edited copy. The
 * submit button passes a copy of the map to QuestionForm.content to build the JSON. The private
 * answered check decides whether a required question counts as done.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.FormQuestion
import dev.qualatia.companion.PendingQuestion
import dev.qualatia.companion.QuestionAnswer
import dev.qualatia.companion.QuestionForm
import dev.qualatia.remote.v1.JsonValue
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

/**
 * The card for a pending question: each form question with its choices (one or several) and, where
 * offered, a free answer. Submit is enabled once every required question has an answer, and sends
 * the form's content JSON.
 */
@Composable
fun QuestionCard(question: PendingQuestion, enabled: Boolean, onSubmit: (JsonValue) -> Unit) {
    val colors = QualatiaTheme.colors
    // Keyed on the whole question, so the form list is rebuilt whenever the PendingQuestion is no
    // longer equal to the previous one.
    val questions = remember(question) { QuestionForm.questions(question) }
    // Keyed only on the id, so answers survive an updated question with the same id but reset when
    // a different question arrives. Because the map is snapshot state, each write recomposes the
    // card.
    val answers = remember(question.id) { mutableStateMapOf<String, QuestionAnswer>() }
    // Recomputed on every composition from the map. Optional questions never block submit, and a
    // form with no questions is complete at once, since all over an empty list is true.
    val complete = questions.all { !it.required || answered(it, answers[it.id]) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.accent.copy(alpha = 0.07f))
            .border(0.6.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A question with no stored answer reads as an empty QuestionAnswer, so the selection
        // checks work before the first edit; that default enters the map only when the user edits
        // the question.
        questions.forEach { q ->
            val answer = answers[q.id] ?: QuestionAnswer()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                q.header?.let { SmallBadgePill(it) }
                Text(q.title, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                q.description?.let { Text(it, color = colors.textSecondary, fontSize = 13.sp) }
                // A choice shows as selected when its value is in the answer's selected list;
                // labels play no part in matching.
                q.options.forEach { choice ->
                    val selected = choice.value in answer.selected
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (selected) colors.accent.copy(alpha = 0.12f) else colors.card)
                            .clickable(enabled = enabled) {
                                // One choice replaces the last for a single-choice question and turns
                                // the free answer off; several toggle.
                                answers[q.id] = if (q.multiSelect) {
                                    // Tapping a picked value removes it and tapping an unpicked
                                    // one appends it, so the selection order follows tap order.
                                    // useCustom is left as it was, so a typed answer can stand
                                    // alongside the picks.
                                    answer.copy(selected = if (selected) answer.selected - choice.value else answer.selected + choice.value)
                                } else {
                                    // With [a] picked and some text typed, tapping b gives [b]
                                    // with useCustom false. The text stays in customText but no
                                    // longer counts unless it is edited again.
                                    answer.copy(selected = listOf(choice.value), useCustom = false)
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Checkboxes mark multi-select questions and radio buttons single-choice
                        // ones, filled when picked and tinted with the accent.
                        Icon(
                            when {
                                q.multiSelect && selected -> Icons.Rounded.CheckBox
                                q.multiSelect -> Icons.Rounded.CheckBoxOutlineBlank
                                selected -> Icons.Rounded.RadioButtonChecked
                                else -> Icons.Rounded.RadioButtonUnchecked
                            },
                            null,
                            Modifier.size(18.dp),
                            if (selected) colors.accent else colors.textTertiary,
                        )
                        Column(Modifier.weight(1f)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(choice.label, color = colors.textPrimary, fontSize = 14.sp)
                                // Recommended choices get an extra badge beside the label.
                                if (choice.recommended) SmallBadgePill("推荐")
                            }
                            choice.description?.let { Text(it, color = colors.textTertiary, fontSize = 12.sp) }
                        }
                    }
                }
                if (q.allowCustom) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.card)
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                    ) {
                        // The placeholder is drawn under the text field in the same Box and shows
                        // only while the text is empty, since BasicTextField has no hint of its
                        // own.
                        if (answer.customText.isEmpty()) {
                            Text(q.customPlaceholder ?: "其他回答…", color = colors.textTertiary, fontSize = 14.sp)
                        }
                        // For a single-choice question with [a] picked, typing "x" gives
                        // customText "x", useCustom true and an empty selected list. Clearing it
                        // back to blank then sets useCustom false and keeps the selected list as
                        // it is.
                        BasicTextField(
                            value = answer.customText,
                            onValueChange = { text ->
                                // Typing an answer selects it; a single-choice question drops its pick.
                                answers[q.id] = answer.copy(
                                    customText = text,
                                    useCustom = text.isNotBlank(),
                                    selected = if (q.multiSelect || text.isBlank()) answer.selected else emptyList(),
                                )
                            },
                            enabled = enabled,
                            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                            cursorBrush = SolidColor(colors.accent),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
        // Disabled while the card is disabled or any required question lacks an answer. toMap
        // hands content a plain copy rather than the live state map.
        CardButton("提交", filled = true, enabled = enabled && complete, modifier = Modifier.fillMaxWidth()) {
            onSubmit(QuestionForm.content(question, questions, answers.toMap()))
        }
    }
}

/**
 * A question counts as answered by any pick, or by typed text marked in use. A question with no
 * choices also counts as answered by any non-blank text, even when useCustom is false.
 */
private fun answered(question: FormQuestion, answer: QuestionAnswer?): Boolean {
    // No entry means the user never edited this question.
    if (answer == null) return false
    return answer.selected.isNotEmpty() || (answer.useCustom && answer.customText.isNotBlank()) ||
        (question.options.isEmpty() && answer.customText.isNotBlank())
}
