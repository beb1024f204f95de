/*
 * Request body carrying a client id and a checkpoint request id.
 */
package com.powersync.bucket

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.LongAsStringSerializer

/**
 * The Long request id is encoded as a string, not a number.
 */
@Serializable
internal class CheckpointRequestPayload(
    @SerialName("client_id") val clientId: String,
    @Serializable(with = LongAsStringSerializer::class)
    @SerialName("checkpoint_request_id") val checkpointRequestId: Long,
)
