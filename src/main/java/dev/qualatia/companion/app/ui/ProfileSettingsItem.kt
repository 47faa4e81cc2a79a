/*
 * Profile settings section whose preview card and edit fields all run on the same saveable state.
 * Nick, handle, card style, bio and color index are kept with rememberSaveable, so they survive
 * configuration changes and process recreation. Nick, handle and color index are handed to
 * ProfileAvatarSection as state objects, so edits made there show up in the preview card.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.qualatia.companion.app.R
import dev.qualatia.companion.app.ui.theme.QualatiaTheme

@Composable
fun LazyItemScope.ProfileSettingsItem() {
val colors = QualatiaTheme.colors
val nickState = rememberSaveable { mutableStateOf("Nova") }
// Delegating to nickState makes nick and the object given to ProfileAvatarSection one shared
// value.
var nick by nickState
val handleState = rememberSaveable { mutableStateOf("@nova") }
var handle by handleState
var cardStyle by rememberSaveable { mutableStateOf("Dimo Creator") }

// cardStyle 迁移：旧值 "QualaTia Creator" 自动映射为 "Dimo Creator"
val cardStyleNormalized = if (cardStyle == "QualaTia Creator") "Dimo Creator" else cardStyle
var bio by rememberSaveable { mutableStateOf("本地优先 AI 协同工作流与多智能体架构") }
val selectedColorIndexState = rememberSaveable { mutableIntStateOf(0) }
val selectedColorIndex by selectedColorIndexState
val colorOptions = listOf(
Color(0xFF007AFF),
Color(0xFF5856D6),
Color(0xFFAF52DE),
Color(0xFFFF2D55),
Color(0xFFFF9500),
Color(0xFF34C759),
Color(0xFF30B0C7),
Color(0xFF1C1C1E),
)
androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
// 个人资料预览卡片
IosSettingsCard {
SettingsProfilePreviewCard(
colors = colors,
colorOptions = colorOptions,
selectedColorIndex = selectedColorIndex,
fallbackAvatarRes = R.drawable.img_dimo_avatar_default,
customAvatarUri = null,
usernameText = nick.ifBlank { "Nova" },
handleText = handle.ifBlank { "@nova" },
cardStyleText = cardStyleNormalized,
onAvatarClick = { },
)
// 头像颜色：与预览卡片共用同一份状态
ProfileAvatarSection(colorOptions, colors, cardStyleNormalized, selectedColorIndexState, nickState, handleState)()
}

// 基本信息
GroupLabel("基本信息")
IosSettingsCard {
SettingTextField(label = "昵称", value = nick, onValueChange = { nick = it })
SettingTextField(label = "用户名", value = handle, onValueChange = { handle = it })
// 名片样式选择
CardStylePicker(
currentStyle = cardStyleNormalized,
onStyleSelected = { cardStyle = it },
)
SettingTextField(label = "个人简介", value = bio, onValueChange = { bio = it }, singleLine = false)
}
}
}
