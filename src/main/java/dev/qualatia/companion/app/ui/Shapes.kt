package dev.qualatia.companion.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** The corner shape of input controls and buttons on the login screen. */
internal val shapeControl = RoundedCornerShape(12.dp)

/** The corner shape of picker rows, pills and their pop-up lists. */
internal val ShapeRow = RoundedCornerShape(10.dp)
