package com.fenrolor.app

/**
 * Private request header naming the network route a download should use.
 */
internal const val INTERNAL_NETWORK_ROUTE_HEADER = "X-9xbuddy-Network-Route"
