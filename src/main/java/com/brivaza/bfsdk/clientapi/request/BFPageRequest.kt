package com.brivaza.bfsdk.clientapi.request

import com.brivaza.bfsdk.models.general.BFSortableModel

abstract class BFPageRequest : BFSortableModel() {
    abstract var page: Long
    abstract var perPage: Long
}
