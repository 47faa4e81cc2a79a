/*
 * Unchecked exception with a fixed message saying pairing must be redone.
 */
package dev.qualatia.companion

class AuthRequiredException : RuntimeException("需要重新配对")
