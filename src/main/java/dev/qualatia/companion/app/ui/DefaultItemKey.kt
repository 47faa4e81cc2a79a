/*
 * A key function that returns null for every item it receives.
 */
package dev.qualatia.companion.app.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
