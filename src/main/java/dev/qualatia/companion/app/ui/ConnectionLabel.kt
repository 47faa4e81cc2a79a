/*
 * Maps each ConnectionState to its short status label by passing a Chinese and an English text to
 * l. The when is an expression with no else branch, so a newly added state stops compiling until
 * it gets a label here.
 */
package dev.qualatia.companion.app.ui

import androidx.compose.runtime.Composable
import dev.qualatia.companion.ConnectionState
import dev.qualatia.companion.app.ui.theme.l

/** The short status text of a connection state. */
@Composable
fun connectionLabel(state: ConnectionState): String = when (state) {
    ConnectionState.Connecting -> l("连接中", "Connecting")
    ConnectionState.Online -> l("已连接", "Connected")
    ConnectionState.Recovering -> l("重连中", "Reconnecting")
    ConnectionState.HostSleeping -> l("电脑休眠", "Host asleep")
    ConnectionState.Offline -> l("未连接", "Offline")
    ConnectionState.AuthRequired -> l("需重新配对", "Re-pair needed")
    ConnectionState.Incompatible -> l("版本不兼容", "Incompatible")
}
