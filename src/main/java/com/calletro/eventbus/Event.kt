/*
 * Wraps an event value with the source that sent it and a type name used to route it.
 */
package com.calletro.eventbus

class Event<T>(
        val value: T?,
        val source: String,
        type: String? = null,
) {

    /**
     * An explicit type wins; otherwise the type comes from the value's class, and a null value
     * with no type throws.
     */
    val type = type ?: value?.javaClass?.let { resolveType(it) }
            ?: throw IllegalArgumentException("Event name must be provided for Null events")

    override fun toString(): String {
        return "$type from $source"
    }

    companion object {

        @JvmStatic
        fun getEventType(c: Class<*>): String {
            return resolveType(c)
        }

        // Uses the EventBusType annotation name when present, otherwise the class name
        fun resolveType(clz: Class<*>): String =
                clz.getAnnotation(EventBusType::class.java)?.name ?: clz.name

    }
}
