package com.fenrolor.app

/**
 * Copies element by element into a fresh ArrayList, so later changes to the source do not affect
 * the result.
 */
internal fun <T> copyDownloadValues(values: Collection<T>): List<T> =
    ArrayList<T>().apply {
        for (value in values) add(value)
    }
