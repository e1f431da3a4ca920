/*
 * Base subscription whose state is the long it inherits from AtomicLong, and whose offer always
 * throws, so nothing can be pushed in.
 */
package app.subscriptions;

import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractLongSubscription<T> extends AtomicLong implements bc.c_2, Subscription {
    @Override
    public final boolean offer(Object obj) {
        throw new UnsupportedOperationException("Should not be called!");
    }
}
