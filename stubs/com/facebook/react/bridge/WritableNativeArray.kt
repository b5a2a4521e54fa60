// Stand-in for the React Native bridge's WritableNativeArray: the host that loads these modules is
// absent here; the values live in an ArrayList.
package com.facebook.react.bridge

class WritableNativeArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size(): Int = values.size

    override fun getString(index: Int): String? = values[index] as String?

    override fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { plainValue(it) }

    override fun pushString(value: String?) {
        values.add(value)
    }

    override fun pushMap(map: ReadableMap?) {
        values.add(map)
    }
}
