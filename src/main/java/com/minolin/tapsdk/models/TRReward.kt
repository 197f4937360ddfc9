/*
 * A reward: currency name and amount, each null when absent.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class TRReward(val currencyName: String? = null, val rewardAmount: Int? = null)
