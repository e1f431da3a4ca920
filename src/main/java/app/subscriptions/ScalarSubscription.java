/*
 * Delivers one value to one subscriber, either pushed on the first valid request or pulled by
 * poll, with the atomic state recording whether it has been taken.
 */
package app.subscriptions;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.concurrent.atomic.AtomicInteger;

// State: 0 = value not yet taken, 1 = value emitted or cleared, 2 = cancelled.
public final class ScalarSubscription<T> extends AtomicInteger implements bc.c_2, Subscription {
    final Subscriber<? super T> subscriber;
    final T value;

    public ScalarSubscription(Subscriber<? super T> subscriber, T value) {
        this.subscriber = subscriber;
        this.value = value;
    }

    @Override
    public void cancel() {
        lazySet(2);
    }

    @Override
    public void clear() {
        lazySet(1);
    }

    @Override
    public void request(long n) {
        // The compare-and-set from 0 lets only one request emit; a second request, or one after
        // cancel set 2, finds the state changed and does nothing.
        if (Requests.validate(n) && compareAndSet(0, 1)) {
            Subscriber<? super T> subscriber = this.subscriber;
            subscriber.onNext(this.value);
            // The subscriber may cancel inside onNext; then the state is 2 and onComplete is
            // skipped.
            if (get() != 2) {
                subscriber.onComplete();
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return get() != 0;
    }

    @Override
    public boolean offer(Object obj) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public T poll() {
        if (get() != 0) {
            return null;
        }
        lazySet(1);
        return this.value;
    }
}
