/*
 * Returns null as the content type for every value passed.
 */
package dev.qualatia.companion.app.ui

private object CollaborationChatViewNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
