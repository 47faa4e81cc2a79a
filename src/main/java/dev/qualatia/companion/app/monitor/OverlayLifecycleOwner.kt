/*
 * Gives a Compose view hosted outside an activity the lifecycle, view-model store and saved-state
 * registry it looks up from its view tree, all backed by this one object. The host calls onCreate
 * before the view is shown and onDestroy once it is removed. Between the two calls the lifecycle
 * reports RESUMED.
 */
package dev.qualatia.companion.app.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/** Lifecycle, view-model store and saved state for a ComposeView shown outside any activity. */
internal class OverlayLifecycleOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    /**
     * Passing this as owner makes the registry report this object to its observers.
     */
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    fun onCreate() {
        // Restores before the lifecycle leaves INITIALIZED, which the controller requires. Null
        // means there is no saved bundle, so the registry starts empty.
        savedState.performRestore(null)
        // A single jump from INITIALIZED: the registry still sends ON_CREATE and ON_START to
        // observers on its way to RESUMED.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Cleared after the destroy event, so view models are cleared only once nothing observes a
        // live lifecycle.
        viewModelStore.clear()
    }
}
