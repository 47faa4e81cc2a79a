/*
 * Enumerates the phases a task moves through, each paired with a short display label.
 */
package dev.qualatia.companion.app.monitor

enum class QualaTiaActivityPhase(val shortLabel: String) {
    Thinking("思考中"),
    Exploring("查阅中"),
    Developing("开发中"),
    Verifying("验证中"),
    Summarizing("总结中"),
    WaitingInput("待确认"),
    Completed("已完成"),
    Failed("异常")
}
