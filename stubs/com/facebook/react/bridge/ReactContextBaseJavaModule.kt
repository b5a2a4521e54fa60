// Stand-in for the React Native bridge's ReactContextBaseJavaModule: the host that loads these
// modules is absent here.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
    private val reactContext: ReactApplicationContext,
) : NativeModule {
    protected val reactApplicationContext: ReactApplicationContext
        get() = reactContext

    /** Constants the host exposes to JS on the module; none by default. */
    open fun getConstants(): Map<String, Any>? = null

    override fun invalidate() = Unit
}
