/*
 * Posts question content to api; a null content is passed through unchanged.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin
import dev.qualatia.remote.v1.JsonValue

internal fun CompanionModel.respondQuestionOnIo(
  origin: HostOrigin,
  token: String,
  conversationId: String,
  questionId: String,
  content: JsonValue?,
) {
  api.respondQuestion(origin, token, conversationId, questionId, content)
}
