/*
 * Counts jar loads in progress and records whether any has succeeded, so a caller can briefly wait
 * for a load another thread started.
 */
package org.videolan.vlc.maccms.tvbox

/**
 * jar 预热状态：[ready] 在任一 jar 核心加载完成后为 true；[awaitReady] 等待正在进行的加载。
 */
object LexiaJarWarmup {
    private val lock = Object()
    /**
     * Guarded by lock; raised by begin and lowered by finish.
     */
    private var loading = 0

    /**
     * Volatile so it can be read without the lock; the shown code only ever turns it from false to
     * true.
     */
    @Volatile
    var ready = false
        private set

    internal fun begin() = synchronized(lock) { loading++ }

    internal fun finish(ok: Boolean) = synchronized(lock) {
        loading--
        if (ok) ready = true
        // Every waiter wakes after each finish, success or not, and re-checks ready and loading.
        lock.notifyAll()
    }

    /**
     * Waits at most timeoutMs while a load is under way; returns at once when none is, so a caller
     * that then loads the jar itself is not held up. Returns [ready].
     */
    fun awaitReady(timeoutMs: Long): Boolean = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        // The loop re-checks after every wakeup; example: with 500 ms allowed and a wake after 200
        // ms, the next wait is about 300 ms.
        while (!ready && loading > 0) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        ready
    }
}
