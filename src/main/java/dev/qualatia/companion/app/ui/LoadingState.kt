/*
 * Draws the loading indicators: an animated 3x3 dot grid, a single line of text with a moving
 * highlight, a row that joins both with a live elapsed-time readout, and skeleton placeholders
 * built from shimmering rounded blocks. PixelLoader and LoadingState each keep their own time
 * state and update it from a coroutine loop. ShimmerText and ShimmerBox instead take progress from
 * an infinite transition and read it inside drawWithCache, so each tick rebuilds the brush and
 * redraws. Every skeleton view is built only from ShimmerBox and ShimmerCircle, and each block
 * runs its own transition. All colors come from QualatiaTheme.colors.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin

/**
 * Length of one pulse, in ms, for every dot. Row offsets from LoaderDelays are 90 * |row - 1| plus
 * 90 per column, so the middle row leads with 0, 90 and 180. The outer rows trail by 90, and the
 * last dot starts 270 ms late, which is under one cycle.
 */
private const val LoaderCycleMs = 650.0

// Start offset in ms for each dot of the 3x3 grid.
private val LoaderDelays = Array(3) { index ->
    DoubleArray(3) { column ->
        180.0 / 2.0 * (abs(index - 1) + column)
    }
}

@Composable
fun PixelLoader(
    modifier: Modifier = Modifier,
    color: Color = QualatiaTheme.colors.textPrimary,
) {
    // Milliseconds since the first observed frame. The Canvas reads it only inside its draw
    // lambda, so each change triggers a redraw rather than a recomposition.
    var timeMs by remember { mutableLongStateOf(0L) }

    LaunchedEffect(Unit) {
        // The first frame time is taken as zero, so the animation always starts at the same phase
        // whenever the loader enters composition.
        val origin = withFrameMillis { it }
        while (true) {
            val frameMs = withFrameMillis { it }
            timeMs = frameMs - origin
            // Waits for the next frame, then adds a 16 ms pause. This caps updates at about one
            // per frame interval, and the loop ends when the effect leaves composition.
            delay(16)
        }
    }

    // Three 4 dp dots and two 1.5 dp gaps give a square of 15 dp.
    val totalSize = 4.dp * 3 + 1.5.dp * 2 // dot size=4, dot gap=1.5
    Canvas(modifier = modifier.size(totalSize)) {
        val dotSizePx = 4.dp.toPx()
        val dotGapPx = 1.5.dp.toPx()
        val dotCornerPx = 0.8.dp.toPx()
        val timeMsValue = timeMs.toDouble()

        // Distance from one dot's top-left corner to the next, 5.5 dp in pixels.
        val cellSize = dotSizePx + dotGapPx

        for (row in 0 until 3) {
            for (col in 0 until 3) {
                // Before a dot's delay has passed, elapsed is negative. The dot still shows a
                // phase taken from the cycle's end, rather than staying blank.
                val elapsed = timeMsValue - LoaderDelays[row][col]
                // Keeps phase in [0, 650). For example, at time 0 the top-left dot has delay 90,
                // so elapsed is -90 and phase is 560.
                var phase = elapsed.mod(LoaderCycleMs)
                if (phase < 0.0) phase += LoaderCycleMs
                // Maps the cycle onto 0..π, so sin² rises from 0 to 1 and back to 0 once per
                // cycle, peaking at phase 325 ms.
                val phaseRad = (phase / LoaderCycleMs) * Math.PI
                val sinValue = sin(phaseRad)
                // Opacity runs from 0.15 up to 1. For phase 560: 560/650·π ≈ 2.707, sin ≈ 0.421,
                // sin² ≈ 0.178, which gives 0.15 + 0.85·0.178 ≈ 0.30.
                val opacity = (0.15 + 0.85 * sinValue * sinValue).toFloat().coerceIn(0.15f, 1f)
                drawRoundRect(
                    color = color.copy(alpha = opacity),
                    topLeft = Offset(col * cellSize, row * cellSize),
                    size = Size(dotSizePx, dotSizePx),
                    cornerRadius = CornerRadius(dotCornerPx, dotCornerPx),
                )
            }
        }
    }
}

/**
 * Shows one line of text whose glyphs carry a bright band that sweeps from left to right every
 * 1400 ms and then jumps back to the start.
 */
@Composable
fun ShimmerText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: androidx.compose.ui.unit.TextUnit = 13.sp,
    weight: FontWeight = FontWeight.Medium,
) {
    val colors = QualatiaTheme.colors
    // progress climbs linearly from 0 to 1 over 1400 ms, then restarts at 0.
    val transition = rememberInfiniteTransition(label = "shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(
                durationMillis = 1400,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerPhase",
    )

    val secondaryColor = colors.textSecondary
    val primaryColor = colors.textPrimary

    Text(
        text = text,
        modifier = modifier
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithCache {
                // A floor of one pixel keeps the band width above zero before the text is
                // measured, so gradient start and end never coincide.
                val widthPx = size.width.coerceAtLeast(1f)
                val bandWidth = widthPx * 0.6f
                // The band starts fully left of the text and ends fully past it. At 100 px width
                // the band is 60 px: startX runs from -60 at progress 0 to 100 at progress 1.
                val startX = -bandWidth + progress * (widthPx + bandWidth)
                // Outside start..end the gradient holds its end colors, so the text is secondary
                // everywhere except inside the band. The middle fifth of the band, stops 0.4 to
                // 0.6, is full primary.
                val brush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to secondaryColor,
                        0.4f to primaryColor,
                        0.6f to primaryColor,
                        1.0f to secondaryColor,
                    ),
                    start = Offset(startX, 0f),
                    end = Offset(startX + bandWidth, 0f),
                )
                onDrawWithContent {
                    // The text is drawn first, then the gradient is painted only where glyph
                    // pixels exist, replacing their color while keeping their shape.
                    drawContent()
                    drawRect(brush = brush, blendMode = BlendMode.SrcIn)
                }
            },
        color = primaryColor,
        fontSize = fontSize,
        fontWeight = weight,
        maxLines = 1,
    )
}

@Composable
fun LoadingState(
    label: String,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    // The start time is fixed at first composition, so the counter keeps running across
    // recompositions and resets only when this composable leaves and re-enters.
    val startEpochMs = remember { System.currentTimeMillis() }
    var nowEpochMs by remember { mutableLongStateOf(startEpochMs) }

    LaunchedEffect(startEpochMs) {
        while (true) {
            // The clock is sampled every 100 ms, which matches the one-decimal precision of the
            // readout.
            delay(100)
            nowEpochMs = System.currentTimeMillis()
        }
    }

    // Elapsed time is clamped at zero, so a wall clock set backwards shows 0.0s and never a
    // negative value.
    val elapsed = (nowEpochMs - startEpochMs).coerceAtLeast(0) / 1000.0
    // The string is rebuilt only when elapsed changes, which is once per tick.
    val formatted = remember(elapsed) { formatElapsed(elapsed) }

    Row(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PixelLoader()
        ShimmerText(label)
        Text(
            text = formatted,
            style = TextStyle(
                color = colors.textSecondary.copy(alpha = 0.7f),
                fontSize = 11.5.sp,
                fontFamily = plexMono,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/**
 * Under a minute the result is seconds only, such as "12.3s". From 60 on, whole minutes are split
 * off: 125.4 gives minutes 2 and remainder 5.4, which reads "2m 5.4s". Locale.US keeps the decimal
 * separator a dot on every device.
 */
private fun formatElapsed(seconds: Double): String {
    val rounded = Math.round(seconds * 10) / 10.0
    if (rounded < 60) {
        return String.format(Locale.US, "%.1fs", rounded)
    }
    val minutes = (rounded / 60).toInt()
    val remainder = rounded - minutes * 60
    return String.format(Locale.US, "%dm %.1fs", minutes, remainder)
}

/**
 * Draws a rounded placeholder block with a diagonal highlight that sweeps across it every 1250 ms.
 * When width is null, the block fills the available width.
 */
@Composable
fun ShimmerBox(
    modifier: Modifier = Modifier,
    width: Dp? = null,
    height: Dp = 14.dp,
    radius: Dp = 6.dp,
) {
    val colors = QualatiaTheme.colors
    val transition = rememberInfiniteTransition(label = "skeletonShimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(
                durationMillis = 1250,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "skeletonPhase",
    )

    val baseFill = colors.textTertiary.copy(alpha = 0.14f)
    val highlightFill = colors.textSecondary.copy(alpha = 0.28f)

    Box(
        modifier = modifier
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(height)
            .clip(RoundedCornerShape(radius))
            .drawWithCache {
                val widthPx = size.width.coerceAtLeast(1f)
                // The band is three quarters of the width but never under 120 px. This keeps the
                // highlight visible on narrow blocks such as the 24 dp circles.
                val bandWidth = (widthPx * 0.75f).coerceAtLeast(120f)
                // At progress 1, startX is width + 0.6·band, so the band has fully left the right
                // edge before the restart. For a 200 px block the band is 150 px, and startX runs
                // from -150 to 290.
                val startX = -bandWidth + progress * (widthPx + bandWidth * 1.6f)
                val brush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to baseFill,
                        0.45f to highlightFill,
                        0.55f to highlightFill,
                        1.0f to baseFill,
                    ),
                    start = Offset(startX, 0f),
                    end = Offset(startX + bandWidth, size.height * 0.2f),
                )
                onDrawBehind {
                    // The Box has no content, so painting behind it is all that appears.
                    drawRect(brush = brush)
                }
            },
    )
}

@Composable
fun ShimmerCircle(diameter: Dp = 36.dp, modifier: Modifier = Modifier) {
    // A radius of half the side turns the square box into a circle.
    ShimmerBox(modifier = modifier, width = diameter, height = diameter, radius = diameter / 2)
}

@Composable
fun TimelineSkeletonView(modifier: Modifier = Modifier) {
    val colors = QualatiaTheme.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            ShimmerBox(width = 210.dp, height = 42.dp, radius = 16.dp)
        }

        repeat(2) { index ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .border(0.6.dp, colors.stroke, RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ShimmerCircle(diameter = 24.dp)
                    ShimmerBox(width = 110.dp, height = 13.dp, radius = 5.dp)
                    // The weighted spacer pushes the last bar to the card's right edge.
                    Spacer(Modifier.weight(1f))
                    ShimmerBox(width = 52.dp, height = 11.dp, radius = 4.dp)
                }
                // A bar with no width fills the card, acting as a full-width line.
                ShimmerBox(height = 12.dp, radius = 5.dp)
                ShimmerBox(width = 250.dp, height = 12.dp, radius = 5.dp)
                if (index == 0) {
                    ShimmerBox(height = 56.dp, radius = 10.dp)
                } else {
                    ShimmerBox(width = 180.dp, height = 12.dp, radius = 5.dp)
                }
            }
        }
    }
}

@Composable
fun KanbanBoardSkeletonView(modifier: Modifier = Modifier) {
    val colors = QualatiaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        repeat(4) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .border(0.6.dp, colors.stroke, RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ShimmerBox(width = 52.dp, height = 18.dp, radius = 6.dp)
                    ShimmerBox(width = 170.dp, height = 15.dp, radius = 5.dp)
                    Spacer(Modifier.weight(1f))
                    ShimmerBox(width = 40.dp, height = 12.dp, radius = 4.dp)
                }
                ShimmerBox(height = 12.dp, radius = 5.dp)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ShimmerCircle(diameter = 18.dp)
                    ShimmerBox(width = 86.dp, height = 11.dp, radius = 4.dp)
                    Spacer(Modifier.weight(1f))
                    ShimmerBox(width = 60.dp, height = 11.dp, radius = 4.dp)
                }
            }
        }
    }
}

@Composable
fun CollaborationListSkeletonView(modifier: Modifier = Modifier) {
    val colors = QualatiaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        repeat(5) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.card)
                    .border(0.6.dp, colors.stroke, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ShimmerCircle(diameter = 44.dp)
                // The weight lets the text column take all remaining width, so the inner spacer
                // can push the short bar to the far right.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ShimmerBox(width = 115.dp, height = 14.dp, radius = 5.dp)
                        Spacer(Modifier.weight(1f))
                        ShimmerBox(width = 42.dp, height = 11.dp, radius = 4.dp)
                    }
                    ShimmerBox(width = 195.dp, height = 12.dp, radius = 5.dp)
                }
            }
        }
    }
}

@Composable
fun CollaborationChatSkeletonView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Odd indexes are drawn as right-aligned bubbles without a circle, and even ones as a
        // circle with a name bar and a taller bubble. Three items give left, right, left.
        repeat(3) { index ->
            val isOwn = index % 2 == 1
            if (isOwn) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    ShimmerBox(width = 190.dp, height = 42.dp, radius = 16.dp)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ShimmerCircle(diameter = 34.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        ShimmerBox(width = 86.dp, height = 11.dp, radius = 4.dp)
                        ShimmerBox(width = 230.dp, height = 58.dp, radius = 14.dp)
                    }
                }
            }
        }
    }
}

@Composable
fun SettingsCardSkeletonView(
    count: Int = 4,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.card)
            .border(0.6.dp, colors.stroke, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        repeat(count) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ShimmerBox(width = 32.dp, height = 32.dp, radius = 8.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ShimmerBox(width = 130.dp, height = 14.dp, radius = 5.dp)
                    ShimmerBox(width = 210.dp, height = 11.dp, radius = 4.dp)
                }
                ShimmerBox(width = 44.dp, height = 18.dp, radius = 6.dp)
            }
        }
    }
}

@Composable
fun AccountProfileSkeletonRow(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShimmerCircle(diameter = 50.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ShimmerBox(width = 130.dp, height = 15.dp, radius = 5.dp)
            ShimmerBox(width = 180.dp, height = 12.dp, radius = 4.dp)
        }
    }
}
