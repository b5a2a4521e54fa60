// Stand-in for the React Native bridge's ReadableMap: the host that loads these modules is absent
// here. Not a java.util.Map (FetchyModule's toWritableMap relies on that).
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun isNull(name: String): Boolean

    /** Null when absent or null. */
    fun getString(name: String): String?

    fun getInt(name: String): Int

    fun getDouble(name: String): Double

    fun getBoolean(name: String): Boolean

    /** Null when absent or null. */
    fun getMap(name: String): ReadableMap?

    /** Nested maps become HashMaps and arrays ArrayLists. */
    fun toHashMap(): HashMap<String, Any?>
}
