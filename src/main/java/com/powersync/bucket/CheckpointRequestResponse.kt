/*
 * Wrapper whose data field holds the checkpoint request response body.
 */
package com.powersync.bucket

import kotlinx.serialization.Serializable

@Serializable
internal class CheckpointRequestResponse(
    val data: CheckpointRequestResponseData,
)
