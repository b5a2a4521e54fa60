// Stand-in for the React Native bridge's Callback: the host that loads these modules is absent here.
package com.facebook.react.bridge

fun interface Callback {
    fun invoke(vararg args: Any?)
}
