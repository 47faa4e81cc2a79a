/*
 * Lays out four editable profile rows for nickname, handle, role and bio, separated by dividers
 * inset 16dp from the start. Each row writes its edits straight back into caller-owned state,
 * which recomposes the rows and anything else reading that state.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.qualatia.companion.app.ui.theme.CompanionColors

internal class ProfileFieldRows(
    private val userName: MutableState<String>,
    private val colors: CompanionColors,
    private val userHandle: MutableState<String>,
    private val displayedUserRole: String,
    private val userRole: MutableState<String>,
    private val userBio: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        ProfileFieldRow(
            "昵称", userName.value,
            onValueChange = { userName.value = it }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = colors.hairline)
        ProfileFieldRow(
            "标识 (Handle)", userHandle.value,
            onValueChange = { userHandle.value = it }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = colors.hairline)
        // This row displays displayedUserRole but writes edits to userRole. The text shown
        // therefore reflects typing only if the caller derives displayedUserRole from userRole and
        // rebuilds this object.
        ProfileFieldRow(
            "头衔 / 角色", displayedUserRole,
            onValueChange = { userRole.value = it }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), color = colors.hairline)
        ProfileFieldRow(
            "个人简介", userBio.value,
            onValueChange = { userBio.value = it }
        )
    }
}
