package com.fenrolor.app

import com.facebook.react.ReactActivity

/**
 * The launcher activity that hosts the JS side; text shared from other apps and the notifications'
 * taps arrive here for ShareMenuModule.
 */
class MainActivity : ReactActivity()
