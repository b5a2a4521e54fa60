// Stand-in for the React Native bridge's Arguments: the host that loads these modules is absent here.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableNativeMap()

    @JvmStatic
    fun createArray(): WritableArray = WritableNativeArray()
}
