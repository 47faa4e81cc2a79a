/*
 * Shows a full-screen QR scanning overlay that embeds a zxing-based DecoratedBarcodeView inside a
 * Compose card, with buttons for manual code entry, a torch toggle and closing. AndroidView's
 * factory creates the camera view once and stores it in Compose state, and a DisposableEffect
 * keyed on that state ties the camera's resume and pause to the host lifecycle. The torch flag
 * lives in Compose state and is pushed into the view by AndroidView's update block. A remembered
 * scanned flag lets continuous decoding report at most one code through onCode for the life of the
 * overlay.
 */
package dev.qualatia.companion.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FlashlightOff
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

@Composable
fun QrScannerOverlay(
    onCode: (String) -> Unit,
    onManualInput: () -> Unit,
    onDismiss: () -> Unit
) {
    val c = QualatiaTheme.colors
    val lifecycleOwner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    // The torch starts off on each new composition, and the view's torch follows this flag only
    // through the AndroidView update block.
    var torchOn by remember { mutableStateOf(false) }
    // Set once the first usable code is reported and never cleared here, so later decodes are
    // ignored until the overlay leaves composition.
    var scanned by remember { mutableStateOf(false) }
    // Null until the AndroidView factory runs; setting it re-keys the DisposableEffect so
    // lifecycle handling attaches to the real view.
    var decoratedView by remember { mutableStateOf<DecoratedBarcodeView?>(null) }

    // System back closes the overlay through the same callback as the close button.
    BackHandler(onBack = onDismiss)

    // On the first composition the view is still null, so this effect does nothing useful; once
    // the factory stores the view, the effect is disposed and runs again with the real instance.
    DisposableEffect(lifecycleOwner, decoratedView) {
        // Captured once per effect run, so the observer and onDispose act on the view that was
        // current when the effect started.
        val view = decoratedView
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> view?.resume()
                Lifecycle.Event.ON_PAUSE -> view?.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Starts the camera right away when the host is already at least RESUMED as the effect
        // runs, as happens when the view appears after the screen is showing.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            view?.resume()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Stops the camera when the overlay leaves composition or when the effect restarts for
            // a different view or owner.
            view?.pause()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = if (c.isDark) {
                        listOf(Color(0xFF101014), Color(0xFF18181E))
                    } else {
                        listOf(Color(0xFFF2F2F7), Color(0xFFE5E6EC))
                    }
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Close button
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(c.card.copy(alpha = 0.9f))
                .border(0.75.dp, c.stroke, CircleShape)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Rounded.Close, "关闭", modifier = Modifier.size(20.dp), tint = c.textPrimary)
        }

        // Reticle + hint card
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .shadow(16.dp, RoundedCornerShape(28.dp), ambientColor = Color.Black.copy(alpha = 0.1f))
                .clip(RoundedCornerShape(28.dp))
                .background(c.card.copy(alpha = if (c.isDark) 0.88f else 0.92f))
                .border(0.75.dp, c.stroke, RoundedCornerShape(28.dp))
                .padding(horizontal = 20.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            // Scan reticle
            Box(
                modifier = Modifier
                    .size(248.dp)
                    .shadow(14.dp, RoundedCornerShape(44.dp), ambientColor = Color.Black.copy(alpha = 0.18f))
                    .clip(RoundedCornerShape(44.dp))
                    .background(Color.Black)
                    .border(1.8.dp, c.textPrimary.copy(alpha = 0.82f), RoundedCornerShape(44.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once per composition of this node, while update runs again
                // whenever state it reads changes.
                AndroidView(
                    factory = { ctx ->
                        DecoratedBarcodeView(ctx).apply {
                            // Fills the 248dp reticle box, which clips the camera preview to its
                            // rounded corners.
                            layoutParams = FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // Hides the library's status text and viewfinder so the Compose border
                            // is the only framing drawn over the preview.
                            statusView.visibility = View.GONE
                            viewFinder.visibility = View.GONE
                            // Limits decoding to QR codes, so other barcode formats in view
                            // produce no results.
                            this.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                            // Text that is null or only whitespace becomes empty and is skipped;
                            // for example " abc " is trimmed and "abc" is reported with a
                            // long-press haptic, once.
                            decodeContinuous { result ->
                                val code = result?.text?.trim().orEmpty()
                                if (code.isNotEmpty() && !scanned) {
                                    // Set before calling onCode so any later callback is rejected
                                    // even if the caller keeps the overlay on screen.
                                    scanned = true
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onCode(code)
                                }
                            }
                            // Publishing the view from inside the factory triggers the lifecycle
                            // effect above.
                            decoratedView = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        if (torchOn) view.setTorchOn() else view.setTorchOff()
                    }
                )
            }

            // Fixed prompt shown under the reticle; its wording is not driven by any state.
            Text(
                text = "请扫描桌面端「远程连接」中的配对二维码",
                modifier = Modifier.padding(horizontal = 12.dp),
                color = c.textPrimary.copy(alpha = 0.85f),
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        // Bottom action bar
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Manual entry only calls the caller's callback; the overlay does not close itself.
            Row(
                modifier = Modifier
                    .height(48.dp)
                    .clip(CircleShape)
                    .background(c.card.copy(alpha = 0.94f))
                    .border(0.75.dp, c.stroke, CircleShape)
                    .clickable(onClick = onManualInput)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Rounded.Keyboard, null, modifier = Modifier.size(17.dp), tint = c.textPrimary)
                Text("使用连接码配对", color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }

            // Tapping flips torchOn, which recolors this button, swaps the icon and makes
            // AndroidView's update call setTorchOn or setTorchOff.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (torchOn) Color(0xFFFFD60A) else c.card.copy(alpha = 0.94f))
                    .border(0.75.dp, c.stroke, CircleShape)
                    .clickable { torchOn = !torchOn },
                contentAlignment = Alignment.Center
            ) {
                // The icon and tint switch together with the background so the icon stays readable
                // on the highlighted button.
                Icon(
                    if (torchOn) Icons.Rounded.FlashlightOn else Icons.Rounded.FlashlightOff,
                    "手电筒",
                    modifier = Modifier.size(20.dp),
                    tint = if (torchOn) Color.Black else c.textPrimary
                )
            }
        }
    }
}
