/*
 * Samples system CPU load and JVM heap and non-heap usage into queues, then summarizes them for
 * statistics fields and log output. updatePerformanceData is the only writer: it always records a
 * CPU sample and records memory samples only when cpuOnly is false, so the memory queues can hold
 * fewer samples than the CPU queue. dumpMemory and dumpCpuPerformance fill the given descriptors
 * and leave a field untouched when no usable value exists, while logMetrics writes formatted
 * averages to the log.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.lang.management.MemoryMXBean
import java.lang.management.MemoryUsage
import java.util.Locale
import org.tinylog.kotlin.Logger

class PerformanceMetricsImpl(private val cpuMonitor: OperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean,
                             private val memoryMonitor: MemoryMXBean = ManagementFactory.getMemoryMXBean()) : PerformanceMetrics {

    /**
     * CPU load samples, in a queue created with 200; it may include NaN or -1.0 readings, which
     * readers filter out.
     */
    private val myCpuValues = EvictingQueue<Double>(200)
    private val myHeapMemoryValues = EvictingQueue<MemoryUsage>()
    private val myNonHeapMemoryValues = EvictingQueue<MemoryUsage>()

    /**
     * NaN samples are dropped but -1.0 readings are kept here; an empty list averages to NaN,
     * which is formatted anyway.
     */
    private fun averageCpu() =
            myCpuValues.elements.filterNot { it.isNaN() }.average().analyticsString()

    /**
     * processCpuTime is in nanoseconds, so dividing by 1e9 gives seconds, e.g. 2500000000 becomes
     * 2.5.
     */
    private fun cpuTime() = (cpuMonitor.processCpuTime / 1e9).analyticsString()

    private fun systemLoadAverage() = cpuMonitor.systemLoadAverage

    private fun averageHeap() = humanMemorySize(myHeapMemoryValues.elements.map { it.used }.average())


    private fun averageNonHeap() = humanMemorySize(myNonHeapMemoryValues.elements.map { it.used }.average())


    override fun updatePerformanceData(cpuOnly: Boolean) {
        val cpuLoad = cpuMonitor.systemCpuLoad
        myCpuValues.push(cpuLoad)

        if (cpuOnly) return

        // Either usage may be null, and then that queue simply gets no sample this round.
        memoryMonitor.heapMemoryUsage?.let { myHeapMemoryValues.push(it) }
        memoryMonitor.nonHeapMemoryUsage?.let { myNonHeapMemoryValues.push(it) }
    }

    private fun EvictingQueue<MemoryUsage>.max(): Long? {
        // MemoryUsage.max is -1 when undefined; those samples are dropped, and null is returned
        // when none remain.
        return elements.map { it.max }.filter { it != -1L }.maxOrNull()
    }

    private fun EvictingQueue<MemoryUsage>.average(): Double? {
        // An empty queue averages to NaN, which becomes null so callers skip the field; used
        // values 100 and 300 give 200.0.
        return elements.map { it.used }.average().takeIf { !it.isNaN() }
    }

    override fun dumpMemory(to: FusFieldDescriptions.MemoryPerformance) {
        myHeapMemoryValues.average()?.let {
            to.averageHeap = humanMemorySize(it, si = false)
        }
        myNonHeapMemoryValues.average()?.let {
            to.averageNonHeap = humanMemorySize(it, si = false)
        }

        myHeapMemoryValues.max()?.let {
            to.maxHeap = humanMemorySize(it, si = false)
        }
        myNonHeapMemoryValues.max()?.let {
            to.maxNonHeap = humanMemorySize(it, si = false)
        }
    }

    override fun dumpCpuPerformance(to: FusFieldDescriptions.CpuPerformance) {
        val cpuTime = cpuMonitor.processCpuTime

        // Both NaN and -1.0 samples are excluded before averaging, and a queue with nothing left
        // leaves averageUsage unset.
        myCpuValues.elements.filterNot { it.isNaN() }.filterNot { it == -1.0 }.average().takeIf { !it.isNaN() }?.let {
            to.averageUsage = it.toFloat()
        }

        // -1 means process CPU time is unavailable, so the field is left untouched.
        if (cpuTime != -1L) {
            to.cpuTime = (cpuTime / 1e9).toFloat()
        }
    }

    override fun logMetrics() {
        Logger.info("""${strings[17]}${averageCpu()}${strings[16]}${cpuTime()}${strings[7]}${systemLoadAverage()}${strings[13]}""".trimIndent())
        Logger.info("""${strings[14]}${averageHeap()}${strings[8]}${averageNonHeap()}${strings[3]}""".trimIndent())
        // Guards elements[0]; only the first sample's max is logged, and it is not filtered for -1
        // as in dumpMemory.
        if (myHeapMemoryValues.elements.isNotEmpty() && myNonHeapMemoryValues.elements.isNotEmpty()) {
            Logger.info("""${strings[15]}${humanMemorySize(myHeapMemoryValues.elements[0].max)}${strings[12]}${humanMemorySize(myNonHeapMemoryValues.elements[0].max)}${strings[0]}""".trimIndent())
        }
    }

    companion object {
        /**
         * Built once when the companion is initialized; logMetrics and analyticsString index into
         * its 18 entries.
         */
        private val strings: Array<String> = decodeStrings()

        // Splits two packed segments into length-prefixed chunks and decodes each with its segment's key
        private fun decodeStrings(): Array<String> {
            val result = Array(18) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 10
            var position = -1
            var key = 106
            var lastSegment = false
            while (true) {
                position++
                result[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastSegment) break
                data = ""
                length = data.length
                chunkLength = 21
                position = -1
                key = 79
                lastSegment = true
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 12
                    2 -> 62
                    3 -> 74
                    4 -> 59
                    5 -> 95
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Uses Locale.ENGLISH so the formatted number does not depend on the default locale.
     */
    private fun Double.analyticsString() = strings[10].format(Locale.ENGLISH, this)
}
