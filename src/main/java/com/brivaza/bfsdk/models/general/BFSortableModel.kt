package com.brivaza.bfsdk.models.general

abstract class BFSortableModel {
    abstract var sortBy: BFSortableEnums.SortBy?
    abstract var sortDir: BFSortableEnums.SortDir?
}
