/*
 * Turns a JSON string describing downloads into a payload of items, ids, a count and a progress
 * value, returning null rather than throwing on blank or malformed input. Items without an id are
 * dropped, and the ids and count fall back on the items that remain.
 */
package com.fenrolor.app

import org.json.JSONArray
import org.json.JSONObject

data class DownloadServicePayload(
    val count: Int,
    val progress: Int,
    val ids: List<String>,
    val items: List<DownloadServiceItem>,
) {
    companion object {
        /**
         * Null, empty or whitespace-only text returns null before any parsing.
         */
        fun parse(json: String?): DownloadServicePayload? {
            if (json.isNullOrBlank()) {
                return null
            }

            return try {
                val root = JSONObject(json)
                // A missing or non-array "items" field becomes an empty array, so the loop runs
                // zero times.
                val itemsArray = root.optJSONArray("items") ?: JSONArray()
                val items = mutableListOf<DownloadServiceItem>()
                for (index in 0 until itemsArray.length()) {
                    // Entries that are not JSON objects are skipped; fields missing from an entry
                    // take the defaults below, such as progress -1 and pausable true.
                    itemsArray.optJSONObject(index)?.let { item ->
                        items.add(
                            DownloadServiceItem(
                                id = item.optString("id"),
                                name = item.optString("name"),
                                queued = item.optString("state") == "queued",
                                progress = item.optInt("progress", -1),
                                speed = item.optDouble("speed", 0.0),
                                received = item.optLong("received", 0),
                                total = item.optLong("total", 0),
                                pausable = item.optBoolean("pausable", true),
                            )
                        )
                    }
                }
                // optString gives "" for a missing id, so those items are removed here.
                val normalizedItems = items.filter { item -> item.id.isNotBlank() }
                val ids = (root.optJSONArray("ids") ?: JSONArray()).let { array ->
                    (0 until array.length()).map { index -> array.optString(index) }
                }
                val normalizedIds = ids.filter { id -> id.isNotBlank() }
                // The count is never below the number of kept items: a reported count of 1 with 3
                // valid items becomes 3.
                val count = root.optInt("count", normalizedItems.size).coerceAtLeast(normalizedItems.size)
                // Raw progress defaults to 0 when absent before percent is applied.
                val progress = DownloadNotificationPolicy.percent(root.optInt("progress", 0))
                // If the "ids" array is missing or holds only blank entries, the ids are taken
                // from the kept items in their order.
                DownloadServicePayload(
                    count = count,
                    progress = progress,
                    ids = normalizedIds.ifEmpty { normalizedItems.map { item -> item.id } },
                    items = normalizedItems,
                )
            } catch (_: Exception) {
                // Any parsing exception gives null, the same result as blank input.
                null
            }
        }
    }
}
