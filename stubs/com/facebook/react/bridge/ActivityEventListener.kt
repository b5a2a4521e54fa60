// Stand-in for the React Native bridge's ActivityEventListener: the host that loads these modules
// is absent here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

    fun onNewIntent(intent: Intent)
}
