package org.videolan.vlc.maccms.tvbox

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

/**
 * 全进程共享的 VLC 占用计数：[begin]/[end] 成对调用，计数大于 0 时 [isBusy] 返回 true。
 *
 * [end] 不会把计数减到 0 以下。
 */
object LexiaVlcGate {
    private val busy = AtomicInteger(0)

    fun begin() {
        busy.incrementAndGet()
    }

    fun end() {
        // Clamped inside the atomic update, so an unmatched end() leaves zero instead of going
        // negative.
        busy.updateAndGet { max(0, it - 1) }
    }

    fun isBusy(): Boolean = busy.get() > 0

    inline fun <T> withBusy(block: () -> T): T {
        begin()
        try {
            return block()
        } finally {
            // Runs even when block throws, keeping begin/end paired.
            end()
        }
    }
}
