// Stand-in for the React Native bridge's WritableMap: the host that loads these modules is absent here.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putNull(key: String)

    fun putBoolean(key: String, value: Boolean)

    fun putInt(key: String, value: Int)

    fun putDouble(key: String, value: Double)

    fun putString(key: String, value: String?)

    fun putMap(key: String, value: ReadableMap?)

    fun putArray(key: String, value: ReadableArray?)
}
