// Stand-in for the React Native bridge's Promise: the host that loads these modules is absent here.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
