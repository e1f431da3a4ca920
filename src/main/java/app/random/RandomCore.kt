/*
 * Base for random generators: subclasses supply raw bits, ints and longs, and nextLongInRange
 * builds a uniform long in [from, until) from them. The companion Default forwards every call to
 * the generator from RandomProvider.randomDefault(), so RandomCore itself works as a generator.
 */
package app.random

import java.io.Serializable
import app.provider.RandomProvider

abstract class RandomCore {
    abstract fun nextBits(bitCount: Int): Int
    abstract fun nextInt2(): Int
    abstract fun nextRawLong(): Long
    open fun nextLongInRange(from: Long, until: Long): Long {
        checkRange(from, until)
        val range = until - from
        // If until - from overflows, range is not positive, and the else branch draws raw longs
        // until one lands in range.
        if (range > 0) {
            // We can shortcut if the range is a power of 2
            if (range and -range == range) {
                // A power-of-two range needs only fresh bits: the low 32 come from nextBits or
                // nextInt2, and higher ones come from rangeHi32.
                val range32 = range.toInt()
                val rangeHi32 = (range ushr 32).toInt()
                val rnd: Long = if (range32 != 0) {
                    // The range is less then 2^32
                    nextBits(log2(range32)).toLong() and 0xFFFFFFFFL
                } else {
                    if (rangeHi32 == 1) {
                        // The range is exactly 2^32
                        nextInt2().toLong() and 0xFFFFFFFFL
                    } else {
                        // The range is more than 2^32
                        (nextBits(log2(rangeHi32)).toLong() shl 32) + (nextInt2().toLong() and 0xFFFFFFFFL)
                    }
                }
                return from + rnd
            }
            while (true) {
                // In case range is not a power of 2
                val n = nextRawLong() ushr 1
                val rnd = n % range
                if (n - rnd + (range - 1) >= 0)   // To handle overflow
                    return from + rnd
            }
        } else {
            while (true) {
                // range is >= 2^63
                val n = nextRawLong()
                if (from <= n && n < until)
                    return n
            }
        }
    }

    companion object Default : RandomCore(), Serializable {
        private val default: RandomCore = RandomProvider.randomDefault()
        override fun nextBits(bitCount: Int): Int = default.nextBits(bitCount)
        override fun nextInt2(): Int = default.nextInt2()
        override fun nextRawLong(): Long = default.nextRawLong()
        override fun nextLongInRange(from: Long, until: Long): Long = default.nextLongInRange(from, until)
    }
}
