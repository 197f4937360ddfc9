package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

/** How presented content is shown: in an activity when it has a nav bar, else in a dialog. */
@Serializable
data class TRConfiguration(
    val navBar: TRNavBar? = null,
    val webView: TRWebViewConfiguration? = null
)

@Serializable
data class TRNavBar(val abandonItem: TRAbandonItem? = null)

@Serializable
data class TRAbandonItem(val title: String? = null, val modal: TRModal? = null)

@Serializable
data class TRModal(
    val message: String? = null,
    val positiveLabel: String? = null,
    val negativeLabel: String? = null
)

@Serializable
data class TRWebViewConfiguration(
    val verticalScrollBarEnabled: Int? = null,
    val frame: TRFrame? = null
)

/** In dp. */
@Serializable
data class TRFrame(
    val width: Double? = null,
    val height: Double? = null,
    val x: Double? = null,
    val y: Double? = null
)
