package dev.qualatia.companion

/**
 * Typed reason an account link can fail. [reason] is the protocol string the server returns;
 * [fromReason] yields null for unrecognised reasons.
 */
internal enum class AccountLinkFailure(val reason: String) {
    AccountMismatch("account_mismatch"),
    AccountTokenInvalid("account_token_invalid"),
    HostAccountSignedOut("host_account_signed_out"),
    VerificationUnavailable("account_verification_unavailable");

    companion object {
        fun fromReason(reason: String?): AccountLinkFailure? = entries.firstOrNull { it.reason == reason }
    }
}
