/*
 * Defines a private job type that holds a Boolean callback.
 */
package io.enode.link.util

import androidx.annotation.Keep

class KitContext {

    /**
     * Keep stops code shrinkers removing or renaming this class.
     */
    @Keep
    private data class PermissionQueueJob(val callback: (Boolean) -> Unit)

}
