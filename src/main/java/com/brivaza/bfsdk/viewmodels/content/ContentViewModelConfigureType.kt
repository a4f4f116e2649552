/*
 * Defines three content configuration modes, each serialized as the string in its SerialName
 * rather than its constant name.
 */
package com.brivaza.bfsdk.viewmodels.content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ContentViewModelConfigureType {
    @SerialName("normal")
    Normal,

    @SerialName("for_site")
    ForSite,

    @SerialName("for_search")
    ForSearch,
}
