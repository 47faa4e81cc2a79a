package dev.qualatia.companion

/**
 * Bounded ring buffer of connection diagnostics. Every access is synchronized so that
 * concurrent writers keep the buffer consistent; [snapshot] returns the entries in order.
 */
class ConnectionLog(private val capacity: Int = 100) {
    private val entries = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        // Evicts the oldest line first, so only the newest capacity lines remain.
        if (entries.size >= capacity) entries.removeFirst()
        entries.addLast(line)
    }

    /**
     * Returns a copy, so callers iterate without holding the lock.
     */
    @Synchronized
    fun snapshot(): List<String> = entries.toList()
}
