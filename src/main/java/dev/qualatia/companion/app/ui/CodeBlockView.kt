/*
 * Renders source text as an editor-style card: a header row with a page glyph, a file label, a
 * line count and wrap, font-size and copy controls, above a scrolling body of numbered,
 * syntax-highlighted lines. CodeBlockView resolves the language with CodeLanguage.detect, splits
 * the code into lines, derives surface colors and a gutter width, then passes each line to
 * CodeLineRow, which calls CodeHighlighter.highlight. The wrap flag, font size, menu visibility
 * and copied flag are local remembered state. Header controls change that state, and the body
 * recomposes from it.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.WrapText
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.qualatia.companion.app.ui.theme.QualatiaTheme
import dev.qualatia.companion.app.ui.theme.plexMono
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Draws a page outline with one folded corner on an 18×20 dp canvas, with the language's badge
 * label laid over its lower half.
 */
@Composable
fun FileGlyph(language: CodeLanguage, modifier: Modifier = Modifier) {
    val page = QualatiaTheme.colors.textSecondary.copy(alpha = 0.55f)
    Box(modifier.size(18.dp, 20.dp), contentAlignment = Alignment.BottomCenter) {
        Canvas(Modifier.fillMaxSize()) {
            // The fold is 5 dp both across and down, so the cut corner is a 45-degree diagonal.
            // The 1 dp insets keep the centered strokes inside the canvas bounds.
            val w = size.width; val h = size.height; val fold = 5.dp.toPx()
            val outline = Path().apply {
                moveTo(2.dp.toPx(), 1.dp.toPx()); lineTo(w - fold - 1.dp.toPx(), 1.dp.toPx())
                lineTo(w - 1.dp.toPx(), 1.dp.toPx() + fold); lineTo(w - 1.dp.toPx(), h - 1.dp.toPx())
                lineTo(2.dp.toPx(), h - 1.dp.toPx()); close()
            }
            drawPath(outline, page, style = Stroke(1.2.dp.toPx(), join = StrokeJoin.Round))
            // The crease is left open rather than closed. It runs from the top end of the diagonal
            // down, then right to where the diagonal meets the right edge, which draws the folded
            // flap. Round caps soften its two free ends.
            val crease = Path().apply {
                moveTo(w - fold - 1.dp.toPx(), 1.dp.toPx()); lineTo(w - fold - 1.dp.toPx(), 1.dp.toPx() + fold)
                lineTo(w - 1.dp.toPx(), 1.dp.toPx() + fold)
            }
            drawPath(crease, page, style = Stroke(1.1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // The Box aligns the badge to the bottom center, and the negative offset lifts it 1.5 dp
        // so it sits just above the outline's bottom edge.
        Text(
            language.badgeLabel,
            Modifier
                .offset(y = (-1.5).dp)
                .clip(RoundedCornerShape(2.5.dp))
                .background(language.badgeTint)
                .padding(horizontal = 2.5.dp, vertical = 0.5.dp),
            style = androidx.compose.ui.text.TextStyle(
                color = Color.White,
                fontSize = 6.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = plexMono,
            ),
        )
    }
}

/**
 * 编辑器样的代码块——整卡面板为「文件图标 + 路径 + 复制」标题栏 + 独立双向滚动区。
 * 超宽行可左右滑动，只滚代码不移动标题栏；label 行可传文件路径，图标和着色将跟随扩展名走。
 */
@Composable
fun CodeBlockView(
    code: String,
    languageHint: String = "",
    title: String? = null,
    startLine: Int = 1,
    /// 代码区域的最大高度；null 表示不限制高度。
    maxHeight: Dp? = 380.dp,
    modifier: Modifier = Modifier,
) {
    val colors = QualatiaTheme.colors
    val clipboard = LocalClipboardManager.current
    // All four pieces of state use plain remember with no keys. They persist across recompositions
    // but reset whenever this block leaves the composition.
    var copied by remember { mutableStateOf(false) }
    var wrap by remember { mutableStateOf(false) }
    val fontSize = remember { mutableFloatStateOf(12.5f) }
    val showFontSize = remember { mutableStateOf(false) }
    // Keyed on copied, so the effect restarts only when the flag changes. A second tap while it is
    // already true does not extend the 1500 ms window, and resetting to false restarts the effect
    // with nothing to do.
    LaunchedEffect(copied) { if (copied) { delay(1500); copied = false } }

    val language = remember(languageHint, title) { CodeLanguage.detect(languageHint, title) }
    // dark drives the line-number, divider and border tones and the highlighter palette. The
    // background choices below also separate a forced-dark language from a dark theme.
    val dark = language.usesDarkSurface || colors.isDark
    // Drops one trailing empty piece so a final newline adds no blank numbered line. For example,
    // "a\nb\n" splits into ["a","b",""] and shows 2 lines, while "" stays [""] and shows one empty
    // line.
    val lines = remember(code) {
        val raw = code.split("\n")
        if (raw.size > 1 && raw.last().isEmpty()) raw.dropLast(1) else raw
    }
    // "src/app/Main.kt" gives "Main.kt". "dir/" leaves a blank tail, so the full "dir/" is kept. A
    // null or all-whitespace title falls back to the language's display name.
    val fileLabel = remember(language, title) {
        val path = title?.trim().orEmpty()
        if (path.isNotEmpty()) path.substringAfterLast('/').ifBlank { path } else language.displayName
    }
    val codeBg = when {
        // A language that uses a dark surface overrides the theme, so its block stays dark even
        // under a light theme.
        language.usesDarkSurface -> Color(0xFF14161D)
        colors.isDark -> Color(0xFF181A21)
        else -> Color(0xFFF6F7FA)
    }
    val headerBg = when {
        language.usesDarkSurface -> Color(0xFF1D202A)
        colors.isDark -> Color(0xFF20222B)
        else -> Color(0xFFEDEFF4)
    }
    // Only dark-surface languages override the header text colors; every other case uses the
    // theme's text colors.
    val headerText = if (language.usesDarkSurface) Color(0xFFEBECF2) else colors.textPrimary
    val headerMeta = if (language.usesDarkSurface) Color(0xFF9EA4B3) else colors.textSecondary
    val lineNumberColor = (if (dark) Color.White else Color.Black).copy(alpha = if (dark) 0.30f else 0.32f)
    val dividerColor = (if (dark) Color.White else Color.Black).copy(alpha = if (dark) 0.08f else 0.07f)
    val borderTone = (if (dark) Color.White else Color.Black).copy(alpha = if (dark) 0.10f else 0.08f)
    // The width comes from the digit count of the largest line number shown, at 8 dp per digit
    // plus 6 dp, with a 22 dp minimum. With startLine 1 and 120 lines, "120" gives 3·8+6 = 30 dp;
    // with 9 lines, 14 dp is raised to 22 dp.
    val gutterWidth = remember(startLine, lines.size) {
        val width = max(startLine + lines.size - 1, 1).toString().length * 8 + 6
        max(22, width).dp
    }
    val shape = RoundedCornerShape(12.dp)

    // A vertical scroll is added only when a height cap exists; with a null maxHeight, the body
    // grows to fit every line. Both body layouts below build on this modifier.
    val scrollModifier = if (maxHeight != null) {
        Modifier.fillMaxWidth().heightIn(max = maxHeight).verticalScroll(rememberScrollState())
    } else {
        Modifier.fillMaxWidth()
    }

    // Clipping before the background rounds its corners, and the border is then drawn on the same
    // shape.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(codeBg)
            .border(0.6.dp, borderTone, shape),
    ) {
        // 标题栏：文件图标 + 标题 + 行数 + 换行/字号/复制按钮
        Row(
            Modifier
                .fillMaxWidth()
                .background(headerBg)
                .padding(horizontal = 11.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FileGlyph(language)
            Text(
                fileLabel,
                color = headerText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // The count appears only for multi-line code, so a one-line snippet shows just its
            // label.
            if (lines.size > 1) {
                Text(
                    "${lines.size} 行",
                    style = androidx.compose.ui.text.TextStyle(
                        color = headerMeta.copy(alpha = 0.75f),
                        fontSize = 11.sp,
                        fontFamily = plexMono,
                    ),
                )
            }
            // The weighted spacer takes the free width, pushing the three controls to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // 换行开关：开启后超宽行折行而非右滑，图标随状态变色
            val gap = Modifier.size(26.dp, 22.dp)
            // Toggling wrap switches the body between the two layouts below and tints this button
            // with the accent color.
            Box(
                gap.clip(RoundedCornerShape(6.dp))
                    .background(if (wrap) colors.accent.copy(alpha = 0.14f) else Color.Transparent)
                    .clickable { wrap = !wrap },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.WrapText,
                    if (wrap) "取消自动换行" else "自动换行",
                    Modifier.size(14.dp),
                    tint = if (wrap) colors.accent else headerMeta,
                )
            }
            // The outer Box gives the DropdownMenu the font-size button as its anchor.
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    gap.clip(RoundedCornerShape(6.dp)).clickable { showFontSize.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.FormatSize, "字号", Modifier.size(14.dp), tint = headerMeta)
                }
                // Dismissing the menu only clears the visibility flag, so the current size stays
                // as it was.
                DropdownMenu(showFontSize.value, { showFontSize.value = false }) {
                    // A chosen size is written to fontSize, which every CodeLineRow reads, so all
                    // lines resize together.
                    listOf(11f, 12.5f, 14f, 16f).forEach { pt ->
                        DropdownMenuItem(
                            text = { Text("$pt") },
                            onClick = {
                                fontSize.floatValue = pt
                                showFontSize.value = false
                            },
                        )
                    }
                }
            }
            // 复制芯片：复制后短暂显示「已复制」
            Row(
                Modifier
                    .height(22.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(headerText.copy(alpha = 0.06f))
                    .clickable { clipboard.setText(AnnotatedString(code)); copied = true }
                    .padding(horizontal = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip copies the original code string, not the split lines, so a trailing
                // newline hidden from display is still copied. The icon and text show the
                // confirmation until the effect above clears copied.
                Icon(
                    if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                    "复制", Modifier.size(12.dp),
                    tint = if (copied) colors.pass else headerMeta,
                )
                Text(
                    if (copied) "已复制" else "复制",
                    color = if (copied) colors.pass else headerMeta,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // A thin rule separates the header from the code body.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

        // 代码区域：默认横向滚动以保留代码结构；开启换行后改为自动折行。
        SelectionContainer {
            // In wrap mode there is no horizontal scroll. Each row fills the width, so long lines
            // break within it.
            if (wrap) {
                Column(scrollModifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                    lines.forEachIndexed { index, line ->
                        CodeLineRow(
                            lineNumber = startLine + index,
                            text = line,
                            language = language,
                            isDark = dark,
                            fontSize = fontSize.floatValue,
                            lineNumberColor = lineNumberColor,
                            gutterWidth = gutterWidth,
                            wrap = true,
                        )
                    }
                }
            } else {
                // Here horizontalScroll gives the Column unbounded width, so lines never wrap and
                // all rows scroll sideways together, gutter included. The padding sits inside both
                // scrolls, so it moves with the content.
                Row(scrollModifier.horizontalScroll(rememberScrollState())) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                        lines.forEachIndexed { index, line ->
                            CodeLineRow(
                                lineNumber = startLine + index,
                                text = line,
                                language = language,
                                isDark = dark,
                                fontSize = fontSize.floatValue,
                                lineNumberColor = lineNumberColor,
                                gutterWidth = gutterWidth,
                                wrap = false,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one line as a right-aligned number at least gutterWidth wide, followed by the
 * highlighted text. Highlighting is cached on text, language and darkness, so a font-size change
 * restyles the line without highlighting it again.
 */
@Composable
private fun CodeLineRow(
    lineNumber: Int,
    text: String,
    language: CodeLanguage,
    isDark: Boolean,
    fontSize: Float,
    lineNumberColor: Color,
    gutterWidth: Dp,
    wrap: Boolean,
) {
    val annotated = remember(text, language, isDark) { CodeHighlighter.highlight(text, language, isDark) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The number is drawn 1 sp smaller than the code, and the 1 dp top padding moves it down
        // against the code text.
        Text(
            lineNumber.toString(),
            Modifier.widthIn(min = gutterWidth).padding(top = 1.dp),
            style = androidx.compose.ui.text.TextStyle(
                color = lineNumberColor,
                fontSize = (fontSize - 1f).sp,
                fontFamily = plexMono,
                textAlign = TextAlign.End,
            ),
        )
        // An empty line is replaced with one space so its row keeps a full line height. The line
        // height is the font size plus 5; at 12.5 that gives 17.5 sp.
        Text(
            annotated.ifEmpty { AnnotatedString(" ") },
            if (wrap) Modifier.fillMaxWidth() else Modifier,
            softWrap = wrap,
            style = androidx.compose.ui.text.TextStyle(
                fontSize = fontSize.sp,
                fontFamily = plexMono,
                lineHeight = (fontSize + 5f).sp,
            ),
        )
    }
}
