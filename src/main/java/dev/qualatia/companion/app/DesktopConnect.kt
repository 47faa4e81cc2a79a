/*
 * Maps desktop connect failures to phone-side texts. The rejected, expired and sync-failed texts
 * are public constants for other callers, while the account-verification and host-unreachable
 * texts serve only the mapping below. The branches are checked in order, so an account-link
 * failure is classified before the unreachable and IO checks.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.AccountLinkException
import dev.qualatia.companion.AccountLinkFailure
import dev.qualatia.companion.HostUnreachableException
import dev.qualatia.companion.PairingException
import java.io.IOException

private const val ACCOUNT_VERIFICATION_UNAVAILABLE = "暂时无法验证账号，请稍后重试"

const val DESKTOP_APPROVAL_REJECTED = "电脑端已拒绝连接"

const val DESKTOP_APPROVAL_EXPIRED = "确认超时，请重试"

const val DESKTOP_SYNC_FAILED = "同步失败，请重试"

private const val HOST_UNREACHABLE = "无法连接到电脑，请确认电脑端在线并已开启远程连接"

/** 把连接失败翻译成手机端文案：账号类失败按原因给文案，不可达与 IO 错误统一提示，其余用错误消息，没有消息时按不可达提示。 */
fun desktopConnectErrorMessage(error: Throwable): String = when {
    error is AccountLinkException -> when (error.failure) {
        AccountLinkFailure.AccountMismatch -> "这台电脑登录的是其他 Dimo 账号"
        AccountLinkFailure.HostAccountSignedOut -> "这台电脑未登录 Dimo 账号"
        // An invalid account token and unavailable verification both show the same retry-later
        // text.
        AccountLinkFailure.AccountTokenInvalid,
        AccountLinkFailure.VerificationUnavailable -> ACCOUNT_VERIFICATION_UNAVAILABLE
    }
    // A PairingException that is also an IOException would be caught here and show the unreachable
    // text, not its own message.
    error is HostUnreachableException || error is IOException -> HOST_UNREACHABLE
    error is PairingException -> error.message ?: HOST_UNREACHABLE
    else -> error.message ?: HOST_UNREACHABLE
}
