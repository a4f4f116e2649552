/*
 * Holds date-time pattern strings in which literals are quoted and XXX parses an ISO offset such
 * as +02:00; the first two patterns are identical.
 */
package com.brivaza.bfsdk.dateformats

const val CMS_DATE_FORMAT_1 = "yyyy'-'MM'-'dd'T'HH':'mm':'ssXXX"

const val CMS_DATE_FORMAT_2 = "yyyy'-'MM'-'dd'T'HH':'mm':'ssXXX"

const val CMS_DATE_FORMAT_3 = "yyyy'-'MM'-'dd'T'HH':'mm':'ss"

const val CMS_TOKEN_USER_DATE_FORMAT_1 = "yyyy'-'MM'-'dd' 'HH':'mm':'ss"

const val CMS_BROADCAST_DATE_FORMAT_1 = "yyyy'-'MM'-'dd'T'HH':'mm':'ss"

const val CMS_DATE_FORMATE = "MM/dd/yy"
