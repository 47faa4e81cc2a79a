/*
 * Two login modes, password or code, each with its display label.
 */
package dev.qualatia.companion.app.ui

internal enum class LoginMode(val label: String) { Password("密码登录"), Code("验证码登录") }
