package io.enode.link.util

import androidx.annotation.Keep
import xh.l_2

class KitContext {

    @Keep
    private data class PermissionQueueJob(val callback: l_2)

}
