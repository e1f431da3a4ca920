/*
 * Gives each thread its own java.util.Random, created on that thread's first use.
 */
package app.random

import java.util.Random

class PlatformRandom : RandomSource() {
    private val storage = ThreadLocalStorage()
    override val random: Random get() = storage.get()
    class ThreadLocalStorage: ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }
    }
}
