// Stand-in for React Native's ViewManager: no views are managed here, only the type exists.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C : ReactShadowNode<*>>
