package com.jetbrains.toolbox

/**
 * Additional feed properties.
 */
class FeedProperties(private val map: Map<String, String> = mapOf()) {

    /**
     * Get the property with given key from the additional feed properties. Null when not found.
     */
    fun get(key: String): String? {
        return map[key]
    }

    operator fun plus(other: FeedProperties): FeedProperties {
        return FeedProperties(map + other.map)
    }

    override fun hashCode(): Int {
        return map.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeedProperties) return false

        return map == other.map
    }
}
