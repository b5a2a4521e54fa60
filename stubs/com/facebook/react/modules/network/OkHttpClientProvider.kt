// Stand-in for React Native's OkHttpClientProvider: the host's network module is absent here.
package com.facebook.react.modules.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object OkHttpClientProvider {
    @Volatile private var factory: OkHttpClientFactory? = null
    private var client: OkHttpClient? = null

    @JvmStatic
    fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
        this.factory = factory
    }

    /** The shared client: the factory's when one is set, else one from [createClientBuilder]. */
    @JvmStatic
    @Synchronized
    fun getOkHttpClient(): OkHttpClient =
        client ?: (factory?.createNewNetworkModuleClient() ?: OkHttpClient.Builder().noTimeouts().build())
            .also { client = it }

    /** React Native's builder: no connect, read or write timeout. */
    @JvmStatic
    fun createClientBuilder(context: Context): OkHttpClient.Builder = OkHttpClient.Builder().noTimeouts()

    /**
     * Unlike React Native's builder, this adds no cookie jar and no HTTP cache.
     */
    private fun OkHttpClient.Builder.noTimeouts() =
        connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
}
