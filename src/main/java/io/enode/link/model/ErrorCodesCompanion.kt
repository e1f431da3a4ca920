/*
 * Declares a kept class with an empty, kept companion object and no members.
 */
package io.enode.link.model

import androidx.annotation.Keep

@Keep
class ErrorCodes {
    @Keep
    companion object
}
