// Stand-in for the React Native bridge's @ReactMethod: the host that loads these modules is absent
// here; kept at runtime so a host can find the methods by reflection.
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
