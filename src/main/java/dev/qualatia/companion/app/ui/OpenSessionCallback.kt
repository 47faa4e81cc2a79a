package dev.qualatia.companion.app.ui

/**
 * No-op callback for opening a session by id.
 */
internal object OpenSessionCallback : (String) -> Unit {
  /**
   * Every session id, including an empty one, is ignored and nothing opens.
   */
  override fun invoke(sessionId: String) {
    // intentionally left empty
  }
}
