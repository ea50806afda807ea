/*
 * Picks a thread count once, lazily, from the kernel's core list. It counts the cores whose
 * cpu_capacity is at least 60% of the largest, or else whose maximum frequency is at least 85% of
 * the highest, and clamps that to 2–6. If neither listing can be read, it uses half the processor
 * count, clamped to 2–4.
 */
package app.zenberex.shell

import java.io.File

object EngineThreads {
    val count: Int by lazy {
        fast(listing("cpu_capacity"), 0.6)
            ?: fast(listing("cpufreq/cpuinfo_max_freq"), 0.85)
            ?: (Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 4)
    }

    private fun fast(values: List<Long>?, share: Double): Int? {
        if (values.isNullOrEmpty()) return null
        val top = values.max()
        // For example, capacities of four 400s and four 1024s give a threshold of 614.4, so the
        // count is 4.
        return values.count { it >= top * share }.coerceIn(2, 6)
    }

    private fun listing(name: String): List<Long>? {
        val cpus = cores() ?: return null
        // One unreadable core makes the whole listing null.
        return cpus.map { read("/sys/devices/system/cpu/cpu$it/$name") ?: return null }
    }

    private fun cores(): List<Int>? = try {
        File("/sys/devices/system/cpu/possible").readText().trim()
            .split(',')
            .flatMap { span -> span.split('-').map { it.toInt() }.let { (it.first()..it.last()).toList() } }
    } catch (_: Exception) { null }

    private fun read(path: String): Long? = try {
        File(path).readText().trim().toLong()
    } catch (_: Exception) { null }
}
