package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Provides basic functionality for manipulating the vmoptions file.
 */
class VmOptionsEditor private constructor(private val optionList: MutableList<String> = ArrayList()) {

    /**
     * A list of options from the VMOptions file, with surrounding whitespace trimmed.
     */
    val options: List<String> get() = optionList.map { it.trim() }

    fun getOptionsByPrefix(prefix: String): List<String> = options
        .filter { it.startsWith(prefix) }
        .map { it.substring(prefix.length) }

    /**
     * Set the maximum heap size.
     */
    fun setXmx(value: String) {
        val newValue = value.trim()
        if (newValue.isEmpty()) {
            Logger.warn(strings[2])
            return
        }

        Logger.info(strings[7] + newValue)
        val prefix = strings[9]

        for (index in optionList.indices) {
            if (optionList[index].trim().startsWith(prefix)) {
                optionList[index] = prefix + newValue
                return
            }
        }

        optionList.add(0, prefix + newValue)
    }

    /**
     * Obtain the Xmx value from the vmoptions file.
     */
    fun getXmx(): String? = getOptionsByPrefix(strings[22]).singleOrNull()?.trim()

    /**
     * Get Xmx in megabytes.
     */
    fun getXmxInMegaBytes(): Int? {
        val xmx = getXmx() ?: return null

        val regex = Regex(strings[0], RegexOption.IGNORE_CASE)
        val match = regex.matchEntire(xmx)

        if (match == null) {
            Logger.warn(strings[10] + xmx + strings[28] + regex.pattern + "")
            return null
        }

        val unit = match.groups[2]!!.value

        val multiply = when {
            unit.equals("", ignoreCase = true) -> 1024L
            unit.equals("", ignoreCase = true) -> 1024L * 1024L
            unit.equals("", ignoreCase = true) -> 1024L * 1024L * 1024L
            else -> 1L
        }

        return (match.groups[1]!!.value.toLong() * multiply / (1024L * 1024L)).toInt()
    }

    /**
     * Set system property.
     */
    fun setSystemProperty(name: String, value: String) {
        Logger.info(strings[38] + name + strings[41] + value + "")
        var index = -1
        for ((idx, vmOption) in optionList.withIndex()) {
            if (vmOption.trim().startsWith(strings[25] + name + "")) {
                index = idx
                break
            }
        }

        if (index < 0) {
            optionList.add(strings[25] + name + "" + value)
            return
        }

        optionList[index] = (strings[25] + name + "" + value)
    }

    /**
     * Remove system property if exists.
     */
    fun removeSystemProperty(name: String) {
        Logger.info(strings[21] + name + "")
        removeOptionsByPrefix(strings[25] + name + "")
    }

    /**
     * Get system property from options file. Can be null if there is no such option.
     */
    fun getSystemProperty(name: String): String? {
        return getOptionsByPrefix(strings[25] + name + "").singleOrNull()?.trim()
    }

    /**
     * Get list of system properties from options file.
     */
    fun getSystemProperties(): List<Pair<String, String>> = getOptionsByPrefix(strings[25])
        .filter { it.contains('=') }
        .map { it.substring(0, it.indexOf('=')) to it.substring(it.indexOf('=') + 1) }

    /**
     * Add option if there is no one inside the options file.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun addOption(option: String) {
        Logger.info(strings[4] + option)

        if (option.startsWith(strings[33]) && option.contains('=')) {
            val name = option.substring(0, option.indexOf('=')).substring(2)
            setSystemProperty(name, option.substring(option.indexOf('=') + 1))
            return
        }

        optionList.removeIf { it.trim() == option.trim() }
        optionList.add(option)
    }

    /**
     * Remove option from memory options if there is one inside the options file.
     * Returns true Only when the option was removed.
     */
    fun removeOption(option: String): Boolean {
        val result = optionList.removeIf { it.trim() == option.trim() }
        Logger.info(strings[11] + option + strings[36] + result)
        return result
    }

    /**
     * Remove options by its prefix.
     */
    fun removeOptionsByPrefix(prefix: String) {
        optionList.removeIf { it.trim().startsWith(prefix) }
    }

    /**
     * Apply options from different file to this one.
     */
    fun applyVmOptions(other: VmOptionsEditor) {
        other.getXmx()?.let { this.setXmx(it) }

        for (property in other.getSystemProperties()) {
            this.setSystemProperty(property.first, property.second)
        }

        // copy only the options not handled above and not present yet
        for (option in other.optionList) {
            if (option.isNotBlank() &&
                !option.startsWith(strings[25]) &&
                !option.startsWith(strings[22]) &&
                !option.trim().startsWith("") &&
                !optionList.contains(option)
            ) {
                if (isGCOption(option)) {
                    optionList.removeIf { isGCOption(it) }
                }
                optionList.add(option)
            }
        }
    }

    private fun isGCOption(option: String) = option.startsWith(strings[31]) && option.endsWith(strings[13])

    /**
     * @return Options as a multi-line string with a newline separator
     */
    override fun toString() = optionList.joinToString("") { "$it\n" }

    /**
     * Save the vm options file.
     */
    fun save(path: File) {
        val existedVmOptions = try {
            if (path.exists()) readVmOptions(path) else null
        } catch (e: Throwable) {
            null
        }

        if (existedVmOptions != null && existedVmOptions.optionList == optionList) {
            Logger.debug(strings[34] + path + strings[24])
            return
        }

        val toLog = if (existedVmOptions == null) {
            strings[42]
        } else existedVmOptions.toString() ?: strings[40]
        Logger.info(strings[19] + path + strings[20] + toLog + strings[17] + this + strings[5])

        path.writeText(toString(), OS.systemCharset)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Создаёт экземпляр [VmOptionsEditor] по содержимому файла с параметрами, переданного
         * в метод [readVmOptions].
         */
        fun readVmOptions(file: File) = fromString(file.readText(OS.systemCharset))

        fun fromString(content: String) = VmOptionsEditor(content.lines().filter { it.isNotBlank() }.toMutableList())

        fun fromList(content: List<String>) = VmOptionsEditor(content.toMutableList())

        // Two encoded segments, each a run of chunks where every chunk after the first is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(43)
            var count = 0
            val segments = listOf(Triple("", '\u000f', 18), Triple("", '\u0006', 46))
            for ((data, firstLength, key) in segments) {
                var length = firstLength.code
                var position = -1
                while (true) {
                    position++
                    result[count++] = decode(key, data.substring(position, position + length))
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 82
                    1 -> 57
                    2 -> 27
                    3 -> 22
                    4 -> 44
                    5 -> 55
                    else -> 1
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
