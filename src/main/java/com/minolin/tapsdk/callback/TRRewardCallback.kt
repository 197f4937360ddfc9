/*
 * Receives the rewards that the page reports, as one list.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

interface TRRewardCallback {
    fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}
