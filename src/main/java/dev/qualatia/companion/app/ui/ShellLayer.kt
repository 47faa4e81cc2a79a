/*
 * Defines the shell's navigation layers as a sealed set, so a when over ShellLayer is exhaustive;
 * only Conversation carries data.
 */
package dev.qualatia.companion.app.ui

/**
 * 主界面的导航层级，每一层带有固定的 elevation：
 *
 *   - Tabs          主列表，elevation=0
 *   - Login         登录页，elevation=0
 *   - NewThread     新线程视图，elevation=1
 *   - Conversation  会话详情，elevation=1
 *   - Pairing       配对面板，elevation=2
 */
sealed interface ShellLayer {
    /**
     * Layers with equal values share a depth: NewThread and every Conversation both report 1f.
     */
    val elevation: Float

    data object Tabs : ShellLayer {
        override val elevation = 0f
    }
    data object Login : ShellLayer {
        override val elevation = 0f
    }

    /** 新线程视图，elevation=1。 */
    data object NewThread : ShellLayer {
        override val elevation = 1f
    }

    /** 会话详情，elevation=1。 */
    data class Conversation(val conversationId: String) : ShellLayer {
        /**
         * Two Conversation layers are equal when their conversationId matches, since this is a
         * data class.
         */
        override val elevation = 1f
    }

    /** 配对面板，elevation=2。 */
    data object Pairing : ShellLayer {
        override val elevation = 2f
    }
}
