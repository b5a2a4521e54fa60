// Stand-in for SoLoader: native libraries are loaded straight from java.library.path here.
package com.facebook.soloader

object SoLoader {
    @JvmStatic
    fun loadLibrary(shortName: String): Boolean {
        System.loadLibrary(shortName)
        return true
    }
}
