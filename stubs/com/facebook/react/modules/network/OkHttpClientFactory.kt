// Stand-in for React Native's OkHttpClientFactory: the host's network module is absent here.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

interface OkHttpClientFactory {
    fun createNewNetworkModuleClient(): OkHttpClient
}
