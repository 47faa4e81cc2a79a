/*
 * Carries a typed account-link failure as an unchecked exception whose message is the failure's
 * reason string.
 */
package dev.qualatia.companion

internal class AccountLinkException(val failure: AccountLinkFailure) : RuntimeException(failure.reason)
