// Stand-in for the React Native bridge's WritableArray: the host that loads these modules is absent here.
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
    fun pushString(value: String?)

    fun pushMap(map: ReadableMap?)
}
