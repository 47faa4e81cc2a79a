/*
 * Turns a list index into a key by applying key to items[index].
 */
package dev.qualatia.companion.app.ui

internal class CollaborationChatViewItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
