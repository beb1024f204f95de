/*
 * Holds the id read from the response's checkpoint_request_id field.
 */
package com.powersync.bucket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.LongAsStringSerializer

/**
 * The id is read from a string and parsed into a Long.
 */
@Serializable
internal class CheckpointRequestResponseData(
    @Serializable(with = LongAsStringSerializer::class)
    @SerialName("checkpoint_request_id") val id: Long,
)
