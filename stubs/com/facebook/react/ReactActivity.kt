// Stand-in for React Native's ReactActivity: no JS view is shown here. While it lives it is the
// React context's current activity, and it hands new intents and activity results to the
// context's listeners.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class ReactActivity : Activity() {
    private val reactContext get() = (application as ReactApplication).reactNativeHost.reactApplicationContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactContext.currentActivity = this
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        reactContext.onNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reactContext.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (reactContext.currentActivity === this) reactContext.currentActivity = null
        super.onDestroy()
    }
}
