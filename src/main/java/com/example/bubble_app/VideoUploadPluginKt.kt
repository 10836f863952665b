/*
 * Recursively converts a JSONObject into Kotlin maps and lists for a channel reply, turning
 * JSONObject.NULL into null; an array nested directly inside an array is returned unconverted.
 */
@file:JvmName("VideoUploadPluginKt")

package com.example.bubble_app

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    when (val value = get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { index ->
            val item = value.get(index)
            if (item is JSONObject) item.toMap() else if (item == JSONObject.NULL) null else item
        }
        else -> value
    }
}
