package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/** What the orchestrator page sends once it is initialized; b is the user identifier it knows. */
@Serializable
data class TRInitPayload(val b: String? = null)
