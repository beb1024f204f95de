/*
 * Serializable key pairing a stream name with optional JSON parameters.
 */
package com.powersync.db

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Equality compares both fields, so differing params give distinct keys.
 */
@Serializable
internal data class StreamKey(val name: String, val params: JsonObject?)
