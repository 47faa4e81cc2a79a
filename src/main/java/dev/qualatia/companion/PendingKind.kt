/*
 * Tells apart the three kinds of pending item: Permission, Question and Blocked.
 */
package dev.qualatia.companion

enum class PendingKind { Permission, Question, Blocked }
