/*
 * Keeps model favorites, hidden model ids and custom model ids per agent in private shared
 * preferences. Each value is mirrored in a StateFlow for observers. All three flows are loaded
 * once at construction. Each mutator builds a new value, publishes it to its flow, and then
 * persists it with an asynchronous apply(). The sets are stored as string sets, while the custom
 * map is serialized into one string of tab- and comma-separated lines.
 */
package dev.qualatia.companion.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// Model preferences: favorites, hidden models, and user-added custom model ids
// per runtime (agent).
class ModelPreferencesStore(context: Context) {
    private val prefs = context.getSharedPreferences("qualatia_model_prefs", Context.MODE_PRIVATE)

    private val _favoriteIds = MutableStateFlow(loadSet("qualatia.favoriteModelIDs"))
    val favoriteIds: StateFlow<Set<String>> = _favoriteIds.asStateFlow()

    private val _hiddenIds = MutableStateFlow(loadSet("qualatia.hiddenModelIDs"))
    val hiddenIds: StateFlow<Set<String>> = _hiddenIds.asStateFlow()

    private val _customModelsByAgent = MutableStateFlow(loadCustomMap())
    val customModelsByAgent: StateFlow<Map<String, List<String>>> = _customModelsByAgent.asStateFlow()

    fun toggleFavorite(modelId: String) {
        val next = _favoriteIds.value.toMutableSet()
        // add returns false when the id is already present, so the same call removes it instead;
        // {a} toggled with a gives {}, and toggled with b gives {a, b}.
        if (!next.add(modelId)) next.remove(modelId)
        _favoriteIds.value = next
        saveSet("qualatia.favoriteModelIDs", next)
    }

    fun toggleHidden(modelId: String) {
        val next = _hiddenIds.value.toMutableSet()
        if (!next.add(modelId)) next.remove(modelId)
        _hiddenIds.value = next
        saveSet("qualatia.hiddenModelIDs", next)
    }

    fun addCustomModel(agentId: String, modelId: String) {
        val trimmed = modelId.trim()
        // Blank input is ignored, and the id is stored trimmed.
        if (trimmed.isEmpty()) return
        _customModelsByAgent.update { current ->
            val agentList = current[agentId].orEmpty()
            // The new id goes first and distinct() keeps its first occurrence, so re-adding an id
            // moves it to the front; [b, a] plus a gives [a, b].
            val next = current + (agentId to (listOf(trimmed) + agentList).distinct())
            // The update lambda can rerun under contention, and each run writes preferences with
            // that run's value.
            saveCustomMap(next)
            next
        }
    }

    private fun loadSet(key: String): Set<String> =
        prefs.getStringSet(key, emptySet()).orEmpty().filter { it.isNotBlank() }.toSet()

    private fun saveSet(key: String, values: Set<String>) {
        prefs.edit().putStringSet(key, values).apply()
    }

    // 形式: 1 行 1 件で `agentId\tmodel1,model2,...`
    private fun loadCustomMap(): Map<String, List<String>> {
        // A missing or blank value gives an empty map.
        val raw = prefs.getString("qualatia.customModelsByAgent", "") ?: ""
        if (raw.isBlank()) return emptyMap()
        // Because limit = 2 splits only at the first tab, "x\tm1, ,m2" gives x to [m1, m2]. Lines
        // without a tab or with a blank side are skipped, and if an agent id repeats, the last
        // line wins in toMap.
        return raw.lineSequence()
            .mapNotNull { line ->
                val separator = line.split('\t', limit = 2)
                if (separator.size != 2 || separator[0].isBlank() || separator[1].isBlank()) {
                    null
                } else {
                    val agentId = separator[0]
                    val models = separator[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    agentId to models
                }
            }
            .toMap()
    }

    private fun saveCustomMap(map: Map<String, List<String>>) {
        // Blank agent ids and empty lists are left out, matching what the loader accepts; ids are
        // written unescaped, so the format relies on them containing no tab, comma or newline.
        val raw = map.entries
            .filter { it.key.isNotBlank() && it.value.isNotEmpty() }
            .joinToString("\n") { (agentId, models) -> "$agentId\t${models.joinToString(",")}" }
        prefs.edit().putString("qualatia.customModelsByAgent", raw).apply()
    }
}
