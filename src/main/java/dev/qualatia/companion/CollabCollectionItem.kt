/*
 * Plain record for one collected item in a space, with a default for every field except id.
 */
package dev.qualatia.companion

data class CollabCollectionItem(
    val id: String,
    val spaceId: String = "",
    val creatorNickname: String = "User",
    val kind: String = "text",
    val name: String = "\u672a\u547d\u540d\u6536\u85cf",
    val note: String = "",
    val textContent: String? = null,
    val createdAt: String = ""
)
