package dev.qualatia.companion.app.ui

/**
 * Composer toolbar menus: "+ / agent / model / effort".
 */
enum class ComposerMenu {
    /**
     * One value per toolbar menu, ordered as "+ / agent / model / effort".
     */
    Plus,
    Agent,
    Model,
    Effort,
}
