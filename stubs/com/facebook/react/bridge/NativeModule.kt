// Stand-in for the React Native bridge's NativeModule: the host that loads these modules is absent here.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String

    /** Called by the host when the module is torn down. */
    fun invalidate()
}
