/*
 * Random core backed by a java.util.Random that each subclass supplies; every draw calls getRandom
 * again and forwards to it.
 */
package app.random;

import java.util.Random;

public abstract class RandomSource extends RandomCore {
    public abstract Random getRandom();

    @Override
    public int nextBits(int bitCount) {
        return RandomBits.takeUpperBits(getRandom().nextInt(), bitCount);
    }

    @Override
    public int nextInt2() {
        return getRandom().nextInt();
    }

    @Override
    public long nextRawLong() {
        return getRandom().nextLong();
    }
}
