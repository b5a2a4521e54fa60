// Stand-in for the React Native bridge's WritableNativeMap: the host that loads these modules is
// absent here; the values live in a LinkedHashMap.
package com.facebook.react.bridge

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String): Boolean = values.containsKey(name)

    override fun isNull(name: String): Boolean = values[name] == null

    override fun getString(name: String): String? = values[name] as String?

    override fun getInt(name: String): Int = (values.getValue(name) as Number).toInt()

    override fun getDouble(name: String): Double = (values.getValue(name) as Number).toDouble()

    override fun getBoolean(name: String): Boolean = values.getValue(name) as Boolean

    override fun getMap(name: String): ReadableMap? = values[name] as ReadableMap?

    override fun toHashMap(): HashMap<String, Any?> =
        values.mapValuesTo(HashMap()) { (_, value) -> plainValue(value) }

    override fun putNull(key: String) {
        values[key] = null
    }

    override fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    override fun putInt(key: String, value: Int) {
        values[key] = value
    }

    override fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    override fun putString(key: String, value: String?) {
        values[key] = value
    }

    override fun putMap(key: String, value: ReadableMap?) {
        values[key] = value
    }

    override fun putArray(key: String, value: ReadableArray?) {
        values[key] = value
    }
}

/** A nested map or array as plain Java collections, as toHashMap and toArrayList return them. */
internal fun plainValue(value: Any?): Any? =
    when (value) {
        is ReadableMap -> value.toHashMap()
        is ReadableArray -> value.toArrayList()
        else -> value
    }
