// Stand-in for the React Native bridge's BaseActivityEventListener: the host that loads these
// modules is absent here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

    override fun onNewIntent(intent: Intent) = Unit
}
