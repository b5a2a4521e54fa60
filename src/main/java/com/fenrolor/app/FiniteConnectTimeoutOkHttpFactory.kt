/*
 * Supplies React Native's network module with an OkHttp client built from the provider's default
 * builder for the context, changing only the connect timeout to three seconds.
 */
package com.fenrolor.app

import android.content.Context

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Builds the network module client with a bounded connect timeout. */
class FiniteConnectTimeoutOkHttpFactory(private val context: Context) : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient =
        OkHttpClientProvider.createClientBuilder(context)
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

    companion object { const val CONNECT_TIMEOUT_SECONDS = 3L }
}
