/*
 * Times one health call to the host in whole milliseconds.
 */
package dev.qualatia.companion.app

import dev.qualatia.companion.HostOrigin

internal suspend fun measureWarmRttMs(model: CompanionModel, origin: HostOrigin): Long? {
  val started = System.nanoTime()
  // A failed call gives null; a 400 µs reply truncates to 0 and is reported as 1.
  return runCatching { model.api.health(origin) }
    .map { ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L) }
    .getOrNull()
}
