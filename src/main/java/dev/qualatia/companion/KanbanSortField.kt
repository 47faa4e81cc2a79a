/*
 * Sort choices for kanban sessions, each carrying the label it displays.
 */
package dev.qualatia.companion

enum class KanbanSortField(val label: String) {
    DefaultOrder("默认顺序"),
    Name("名称"),
    Time("时间"),
    Status("状态"),
    Agent("Agent"),
}
