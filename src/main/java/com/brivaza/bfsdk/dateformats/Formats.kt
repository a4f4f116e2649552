package com.brivaza.bfsdk.dateformats

/**
 * hh is the 1-12 hour with no AM/PM field, so afternoon times parse as morning; CMS_DATE_FORMAT_2
 * uses HH (0-23).
 */
const val CMS_DATE_FORMAT_1 = "yyyy'-'MM'-'dd'T'hh':'mm':'ssXXX"

const val CMS_DATE_FORMAT_2 = "yyyy'-'MM'-'dd'T'HH':'mm':'ssXXX"

const val CMS_DATE_FORMAT_3 = "yyyy'-'MM'-'dd'T'HH':'mm':'ss"

const val CMS_TOKEN_USER_DATE_FORMAT_1 = "yyyy'-'MM'-'dd' 'HH':'mm':'ss"

const val CMS_BROADCAST_DATE_FORMAT_1 = "yyyy'-'MM'-'dd'T'HH':'mm':'ss"

const val CMS_DATE_FORMATE = "mm/dd/yy"
