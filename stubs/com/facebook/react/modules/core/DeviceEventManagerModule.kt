// Stand-in for React Native's DeviceEventManagerModule: the host that loads these modules is
// absent here; ReactApplicationContext hands emitted events to the sink the host attached.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
