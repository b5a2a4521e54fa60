// Stand-in for React Native's ReactShadowNode: only the type exists, for ViewManager's bound.
package com.facebook.react.uimanager

interface ReactShadowNode<T : ReactShadowNode<T>>
