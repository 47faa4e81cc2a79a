package dev.qualatia.companion.app.ui

/** 会话列表组织方式。 */
enum class SessionListOrganization(val label: String) {
    /** 按状态分组。 */
    StatusGrouped("状态分组"),

    /** 按工作区分组。 */
    WorkspaceGrouped("工作区视图"),
}
