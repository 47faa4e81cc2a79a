/*
 * Turns a pending question request into form questions and turns the user's answers back into a
 * JSON reply. questions() first tries the request's schema through parseQuestions. That method
 * prefers an "x-dimo-questions" array and otherwise reads standard JSON Schema properties. When
 * neither yields anything, it builds a single question with id "answer" from the prompt and
 * options. content() then maps answers keyed by question id into a JSON object, using a plain text
 * shape only for that fallback question. Every path that builds choices runs labels through
 * stripRecommendedPrefix, so a leading "(Recommended)" becomes a flag.
 */
package dev.qualatia.companion

import dev.qualatia.remote.v1.JsonValue

object QuestionForm {
    private const val RECOMMENDED_PREFIX = "(Recommended)"

    fun questions(request: PendingQuestion): List<FormQuestion> {
        val schemaQuestions = parseSchema(request)
        // An empty list covers a null schema, a non-object schema and a schema that produces no
        // questions; all of them fall through to the single fallback question.
        if (schemaQuestions.isNotEmpty()) return schemaQuestions
        return listOf(
            FormQuestion(
                id = "answer",
                header = null,
                title = request.prompt.ifBlank { "请确认以下问题" },
                description = null,
                options = request.options.map {
                    // For example, label "(Recommended) Yes" gives a choice shown as "Yes" with
                    // recommended set, while the option id stays the submitted value.
                    val parsed = stripRecommendedPrefix(it.label)
                    QuestionChoice(it.id, parsed.first, recommended = parsed.second)
                },
                multiSelect = false,
                allowCustom = true,
                customPlaceholder = null,
                required = true,
            ),
        )
    }

    fun content(request: PendingQuestion, questions: List<FormQuestion>, answers: Map<String, QuestionAnswer>): JsonValue {
        val schemaObj = request.schema?.asObject()?.value
        val schemaProps = schemaObj?.get("properties")?.asObject()?.value
        val dimoQuestions = schemaObj?.get("x-dimo-questions")?.asArray()?.value
        // The {"text": ...} shape is used only when the schema has neither non-empty properties
        // nor non-empty x-dimo-questions and the caller passed exactly the fallback question;
        // otherwise the keyed object below is built.
        if (
            (schemaObj == null || schemaProps.isNullOrEmpty()) &&
            (schemaObj == null || dimoQuestions.isNullOrEmpty()) &&
            questions.size == 1 &&
            questions.first().id == "answer"
        ) {
            val answer = answers["answer"] ?: QuestionAnswer()
            val custom = answer.customText.trim()
            // With useCustom set or no options, trimmed custom text wins and falls back to the
            // first selection when blank; otherwise only the first selection is sent, or an empty
            // string if nothing was chosen.
            val text = if (answer.useCustom || questions.first().options.isEmpty()) {
                custom.ifEmpty { answer.selected.firstOrNull().orEmpty() }
            } else {
                answer.selected.firstOrNull().orEmpty()
            }
            return JsonValue.Object(mapOf("text" to JsonValue.Text(text)))
        }
        val out = mutableMapOf<String, JsonValue>()
        for (question in questions) {
            // A question missing from answers is handled as a default QuestionAnswer.
            val answer = answers[question.id] ?: QuestionAnswer()
            val custom = answer.customText.trim()
            // Multi-select questions always get an array, even an empty one; custom text is
            // appended after the selections only when useCustom is set and the trimmed text is
            // non-empty.
            if (question.multiSelect) {
                val values = answer.selected.toMutableList()
                if (answer.useCustom && custom.isNotEmpty()) values += custom
                out[question.id] = JsonValue.Array(values.map(JsonValue::Text))
            } else if ((answer.useCustom || question.options.isEmpty()) && custom.isNotEmpty()) {
                out[question.id] = JsonValue.Text(custom)
            } else if (answer.selected.isNotEmpty()) {
                val selected = answer.selected.first()
                // The selection is also copied under "option_id" when the request carries its own
                // options and the schema has no x-dimo-questions key; with several such questions
                // the last one written wins.
                if (request.options.isNotEmpty() && schemaObj?.get("x-dimo-questions") == null) out["option_id"] = JsonValue.Text(selected)
                out[question.id] = JsonValue.Text(selected)
            }
        }
        return JsonValue.Object(out)
    }

    fun parseQuestions(schema: JsonValue): List<FormQuestion> {
        val root = schema.asObject()?.value ?: return emptyList()

        // x-dimo-questions takes priority
        val dimoArray = root["x-dimo-questions"]?.asArray()?.value
        if (!dimoArray.isNullOrEmpty()) {
            val requiredKeys = root["required"]?.asArray()?.value?.mapNotNull { it.asText() }?.toSet() ?: emptySet()
            val dimoQuestions = dimoArray.mapIndexedNotNull { idx, element ->
                val obj = element.asObject()?.value ?: return@mapIndexedNotNull null
                // A blank or missing id falls back to the position, e.g. the third entry becomes
                // "q_2"; the index also counts entries skipped as non-objects.
                val id = obj["id"]?.asText()?.ifBlank { null } ?: "q_$idx"
                val question = obj["question"]?.asText() ?: obj["title"]?.asText() ?: id
                val optionsList = obj["options"]?.asArray()?.value.orEmpty()
                val choices = optionsList.mapNotNull { optEl ->
                    val optObj = optEl.asObject()?.value ?: return@mapNotNull null
                    val rawLabel = optObj["label"]?.asText() ?: optObj["title"]?.asText() ?: return@mapNotNull null
                    val (cleanLabel, prefixRecommended) = stripRecommendedPrefix(rawLabel)
                    // The value defaults to the cleaned label, so "(Recommended) Fast" with no
                    // value submits "Fast".
                    val value = optObj["value"]?.asText()?.ifBlank { null } ?: cleanLabel
                    val description = optObj["description"]?.asText()
                    val recommended = optObj["recommended"]?.asBool() == true || prefixRecommended
                    QuestionChoice(value, cleanLabel, description, recommended)
                }
                // When the root has no usable required list, every question counts as required;
                // otherwise only listed ids do.
                FormQuestion(
                    id = id,
                    header = obj["header"]?.asText(),
                    title = question,
                    description = obj["description"]?.asText(),
                    options = choices,
                    multiSelect = obj["multiSelect"]?.asBool() ?: obj["multi_select"]?.asBool() ?: false,
                    allowCustom = obj["allowCustom"]?.asBool() ?: true,
                    customPlaceholder = obj["customPlaceholder"]?.asText(),
                    required = requiredKeys.isEmpty() || id in requiredKeys,
                )
            }
            // If every entry was skipped, parsing falls through to the properties below.
            if (dimoQuestions.isNotEmpty()) return dimoQuestions
        }

        // Standard JSON Schema properties
        val properties = root["properties"]?.asObject()?.value ?: return emptyList()
        val requiredKeys = root["required"]?.asArray()?.value?.mapNotNull { it.asText() }?.toSet() ?: emptySet()
        // Questions come out in sorted key order, not schema order. Keys ending in "_custom" are
        // not questions; they only enable custom input and supply the placeholder for their base
        // key, e.g. "color_custom" for "color".
        return properties.keys.sorted().mapNotNull { key ->
            if (key.endsWith("_custom")) return@mapNotNull null
            val spec = properties[key]?.asObject()?.value ?: return@mapNotNull null
            val type = spec["type"]?.asText() ?: "string"
            val isArray = type == "array"
            // For arrays the choices come from "items", or from the property itself when items is
            // absent, and the question becomes multi-select.
            val itemsSpec = if (isArray) spec["items"]?.asObject()?.value ?: spec else spec
            val choices = extractChoices(itemsSpec)
            val customSpec = properties["${key}_custom"]?.asObject()?.value
            val prompt = spec["x-header"]?.asText()
            // The title prefers title, then description, then the key; the description is kept
            // separately only when a title exists, so it never repeats the title.
            val header = spec["title"]?.asText() ?: spec["description"]?.asText() ?: key
            val description = spec["description"]?.asText()?.takeIf { spec["title"]?.asText() != null }
            // Free text is allowed when a companion _custom property exists or there are no
            // choices to pick from.
            FormQuestion(
                id = key,
                header = prompt,
                title = header,
                description = description,
                options = choices,
                multiSelect = isArray,
                allowCustom = customSpec != null || choices.isEmpty(),
                customPlaceholder = customSpec?.get("description")?.asText() ?: customSpec?.get("title")?.asText(),
                required = key in requiredKeys,
            )
        }
    }

    private fun parseSchema(request: PendingQuestion): List<FormQuestion> {
        val schema = request.schema ?: return emptyList()
        return parseQuestions(schema)
    }

    private fun extractChoices(spec: Map<String, JsonValue>): List<QuestionChoice> {
        // oneOf/anyOf with const + title
        val oneOfAnyOf = spec["oneOf"]?.asArray()?.value ?: spec["anyOf"]?.asArray()?.value
        if (!oneOfAnyOf.isNullOrEmpty()) {
            // oneOf wins over anyOf, and either wins over a plain enum; an option without a text
            // const or a text first enum entry is dropped.
            return oneOfAnyOf.mapNotNull { optEl ->
                val opt = optEl.asObject()?.value ?: return@mapNotNull null
                val value = opt["const"]?.asText()
                    ?: opt["enum"]?.asArray()?.value?.firstOrNull()?.asText()
                    ?: return@mapNotNull null
                val rawTitle = opt["title"]?.asText() ?: value
                val (title, recommended) = stripRecommendedPrefix(rawTitle)
                val description = opt["description"]?.asText()
                QuestionChoice(value, title, description, recommended)
            }
        }
        // plain enum
        val enumArray = spec["enum"]?.asArray()?.value
        if (!enumArray.isNullOrEmpty()) {
            // Display names come from enumNames, else x-enum-names; missing positions use the
            // value itself, e.g. enum ["a","b"] with names ["Alpha"] gives labels "Alpha" and "b".
            val names = spec["enumNames"]?.asArray()?.value?.mapNotNull { it.asText() }
                ?: spec["x-enum-names"]?.asArray()?.value?.mapNotNull { it.asText() }
                ?: emptyList()
            return enumArray.mapIndexedNotNull { idx, el ->
                val value = el.asText() ?: return@mapIndexedNotNull null
                val raw = names.getOrElse(idx) { value }
                val (title, recommended) = stripRecommendedPrefix(raw)
                QuestionChoice(value, title, recommended = recommended)
            }
        }
        return emptyList()
    }

    fun stripRecommendedPrefix(label: String): Pair<String, Boolean> {
        val trimmed = label.trim()
        // Matching ignores case, e.g. "(recommended) Yes" gives ("Yes", true); a label that is
        // only the prefix keeps the trimmed original as its text but is still flagged.
        return if (trimmed.lowercase().startsWith(RECOMMENDED_PREFIX.lowercase())) {
            val clean = trimmed.drop(RECOMMENDED_PREFIX.length).trim()
            (clean.ifEmpty { trimmed }) to true
        } else {
            trimmed to false
        }
    }
}
