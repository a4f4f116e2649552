package com.brivaza.bfsdk.service

import android.content.Context
import androidx.mediarouter.media.MediaRouteProvider

/**
 * The provider handed out by BFMediaRouteProviderService. It publishes no routes of its own: cast
 * routes come from the Cast framework's provider.
 */
class BFMediaRouteProvider(context: Context) : MediaRouteProvider(context)
