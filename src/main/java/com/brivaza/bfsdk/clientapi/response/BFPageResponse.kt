/*
 * Shared paging fields for serializable page responses: subclasses supply page, perPage and
 * numPages; both item counts default to null.
 */
package com.brivaza.bfsdk.clientapi.response

import com.brivaza.bfsdk.models.general.BFSortableModel
import kotlinx.serialization.Serializable

@Serializable
abstract class BFPageResponse() : BFSortableModel() {

    abstract var page: Long
    abstract var perPage: Long
    open var itemCount: Long? = null
    open var numItems: Long? = null
    abstract var numPages: Long

}
