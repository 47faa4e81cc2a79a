package dev.qualatia.companion.app

/**
 * If one of these key strings is renamed, values already stored under the old key are no longer
 * found.
 */
private const val PREF_ACCOUNT_LOGIN_REQUESTED = "account_login_requested"

private const val PREF_MANUALLY_COMPLETED_SESSIONS = "qualatia.manuallyCompletedSessionIDs"

private const val REVOKED_FAILURE_REASON = "连接授权已失效"

private const val REVOKED_NOTICE = "电脑已收回本机的连接授权，请重新连接"
