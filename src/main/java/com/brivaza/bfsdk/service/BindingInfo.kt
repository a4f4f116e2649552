/*
 * Reports whether the player service is currently bound, as published through
 * serviceBindingInfoLiveData.
 */
package com.brivaza.bfsdk.service

data class BindingInfo(val isBound: Boolean)
