// Stand-in for the React Native bridge's ReadableArray: the host that loads these modules is absent here.
package com.facebook.react.bridge

interface ReadableArray {
    fun size(): Int

    fun getString(index: Int): String?

    /** Nested maps become HashMaps and arrays ArrayLists. */
    fun toArrayList(): ArrayList<Any?>
}
