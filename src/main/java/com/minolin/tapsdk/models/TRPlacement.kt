/*
 * Models for a placement that the page reports: its tag, an error, or an offer whose event holds
 * portrait and landscape configurations. Every field defaults to null, so JSON with missing keys
 * still decodes.
 */
package com.minolin.tapsdk.models

import com.minolin.tapsdk.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

@Serializable
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null
)

@Serializable
data class TROffer(val offerEvent: TROfferEvent? = null)

@Serializable
data class TROfferEvent(val configuration: TROrientationConfiguration? = null)

/** The content's configuration for each orientation. */
@Serializable
data class TROrientationConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null
)
