/*
 * Describes one agent in the catalog with its readiness, display data, session configuration and
 * modes. The modelOptions and otherOptions views split sessionConfig by case-insensitive category
 * and key, and both are recomputed on each read. Companion helpers build a one-choice model option
 * for a user-entered model id.
 */
package dev.qualatia.companion

/** 一个 ACP Agent；ready 表示是否就绪。 */
data class CatalogAgent(
    val id: String,
    val ready: Boolean,
    /** 展示名。 */
    val displayName: String = "",
    /** 图标（原始 SVG）。 */
    val iconSvg: String = "",
    /** 当前模式 id。 */
    val currentModeId: String = "",
    /** 会话配置项；模型相关项由 modelOptions 取出。 */
    val sessionConfig: List<SessionConfigOption> = emptyList(),
    /** 会话模式。 */
    val sessionModes: List<SessionMode> = emptyList(),
    /** 是否可用。 */
    val usable: Boolean = true,
    val lifecycle: String = "",
    /** 认证信息。 */
    val authentication: String = "",
) {
    /** 模型相关配置项；都没有可选值时回退到该 Agent 的默认模型选项。 */
    val modelOptions: List<SessionConfigOption>
        get() = sessionConfig.filter {
            val category = it.category.lowercase()
            val key = it.key.lowercase()
            // If no matched option has choices, including when nothing matches at all, the list is
            // replaced by a single fallbackModelOptionForAgent(id) entry.
            category == "model" || key == "model" || key.contains("model")
        }.takeIf { options -> options.any { it.choices.isNotEmpty() } }
            ?: listOf(fallbackModelOptionForAgent(id))

    /** 除模型与模式之外的配置项。 */
    val otherOptions: List<SessionConfigOption>
        get() = sessionConfig.filter {
            val category = it.category.lowercase()
            val key = it.key.lowercase()
            // Mode is dropped only on an exact match, so a key such as "modeSwitch" stays here.
            category != "model" && category != "mode" &&
                key != "model" && !key.contains("model") && key != "mode"
        }

    companion object {
        fun makeCustomChoice(modelId: String): SessionConfigChoice =
            SessionConfigChoice(
                value = modelId,
                label = modelId,
                description = "自定义 / 中转模型",
            )

        /**
         * The value and the only choice both carry modelId, so the entered id shows up as
         * selectable.
         */
        fun makeCustomModelOption(key: String = "model", modelId: String): SessionConfigOption =
            SessionConfigOption(
                key = key,
                label = "模型",
                category = "model",
                value = modelId,
                choices = listOf(makeCustomChoice(modelId)),
            )
    }
}
