// Stand-in for the Detox launch-arguments helper, which can't be had here: the launch intent's
// extras become the launch options.
package com.elritec.rn.detoxcontext

import android.content.Intent
import android.os.Bundle

object DetoxContext {
    @JvmStatic
    fun processLaunchArgs(intent: Intent?): Bundle? = intent?.extras
}
