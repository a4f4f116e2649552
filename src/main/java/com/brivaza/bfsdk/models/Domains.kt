/*
 * Host constants equal to Domain's Production, Staging and Dev hosts.
 */
package com.brivaza.bfsdk.models

const val DOMAIN_PRODUCTION = "production.service.example"
const val DOMAIN_STAGING = "staging.service.example"
const val DOMAIN_DEV = "dev.service.example"
