/*
 * A process-wide map of session strings by key, shared by every LinkKit; HashMap does no locking.
 */
package io.enode.link.util

/** Sessions of the Link UI; LinkKit clears them when it ends. */
object SessionStore {
    val sessions = HashMap<String, String>()
}
