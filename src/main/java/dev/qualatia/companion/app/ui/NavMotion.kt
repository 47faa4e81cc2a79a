package dev.qualatia.companion.app.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween

/**
 * Navigation motion: slide pushes and pops, vertical cover presentation and quick crossfades.
 */
internal object NavMotion {
    /**
     * Deceleration curve, `cubic-bezier(0.32, 0.72, 0, 1)`, used for every slide. The reverse
     * push slides at a quarter of the forward travel (`-width / 4`).
     */
    private val Decelerate = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

    /** Tween shared by all slide transitions. */
    private fun <T> slide(): FiniteAnimationSpec<T> = tween(SLIDE_MILLIS, easing = Decelerate)

    /** Duration of slide transitions. */
    private const val SLIDE_MILLIS = 340

    /** Compose fade floor for an opaque underlay. */
    private const val UNDERLAY_ALPHA = 0.6f

    /** Cover slide in from and out to the trailing edge. */
    val coverEnter: EnterTransition = slideInHorizontally(slide()) { it }
    /**
     * Pop uses this as its exit, so it retraces the path coverEnter takes on push: the offset
     * lambda gets the full content width, and returning it ends the slide fully off the trailing
     * edge. On a 1080 px wide screen, the popped screen moves from 0 to 1080 over 340 ms.
     * Meanwhile the revealed screen comes in from -270 (-width / 4) and fades up from 0.6. Keep
     * the two durations equal and both on Decelerate, or the underlay settles before or after the
     * cover leaves. With this easing the exit moves fastest at the start and eases into the edge.
     */
    val coverExit: ExitTransition = slideOutHorizontally(slide()) { it }

    // ── NavHost stack transitions ───────────────────────────────────────────

    /**
     * Push: the incoming screen travels from the trailing edge over the page start; the
     * outgoing peeks out toward the leading edge.
     */
    fun push(zIndex: Float): ContentTransform =
        ContentTransform(
            targetContentEnter = coverEnter,
            initialContentExit =
                slideOutHorizontally(slide()) { width -> -width / 4 }
                    .plus(fadeOut(slide(), UNDERLAY_ALPHA)),
            targetContentZIndex = zIndex,
            sizeTransform = null,
        )

    /** Pop: the mirror image — content slides back out to the trailing edge. */
    fun pop(zIndex: Float): ContentTransform =
        ContentTransform(
            targetContentEnter =
                slideInHorizontally(slide()) { width -> -width / 4 }
                    .plus(fadeIn(slide(), UNDERLAY_ALPHA)),
            initialContentExit = coverExit,
            targetContentZIndex = zIndex,
            sizeTransform = null,
        )

    /** Present: the new screen slides up from the bottom; the old one snaps out when it is covered. */
    fun present(zIndex: Float): ContentTransform =
        ContentTransform(
            targetContentEnter = slideInVertically(slide()) { height -> height },
            initialContentExit = fadeOut(snap(delayMillis = SLIDE_MILLIS), 0f),
            targetContentZIndex = zIndex,
            sizeTransform = null,
        )

    /** Dismiss: the cover slides back down off the bottom edge. */
    fun dismiss(zIndex: Float): ContentTransform =
        ContentTransform(
            targetContentEnter = EnterTransition.None,
            initialContentExit = slideOutVertically(slide()) { height -> height },
            targetContentZIndex = zIndex,
            sizeTransform = null,
        )

    /**
     * Same-level swaps (tabs) crossfade instead of sliding.
     */
    fun crossfade(zIndex: Float): ContentTransform =
        ContentTransform(
            targetContentEnter = fadeIn(tween(FADE_MILLIS)),
            initialContentExit = fadeOut(tween(FADE_MILLIS)),
            targetContentZIndex = zIndex,
            sizeTransform = null,
        )

    /** Duration of crossfades. */
    private const val FADE_MILLIS = 160
}
