/*
 * Four permission categories, each with a Chinese display label.
 */
package dev.qualatia.companion

enum class PermissionCategory(val label: String) {
    Terminal("终端命令"),
    File("文件读写"),
    Web("网络访问"),
    Tool("工具调用"),
}
