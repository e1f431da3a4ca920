/*
 * Single shared subscription that never has a value: cancel and clear do nothing, isEmpty is true,
 * poll gives null, and request only checks n.
 */
package app.subscriptions;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public enum EmptySubscription implements bc.c_2, Subscription {
    INSTANCE;

    public static void complete(Subscriber<?> subscriber) {
        // onSubscribe must come before onComplete, as Reactive Streams requires a subscriber to
        // get its subscription before any other signal.
        subscriber.onSubscribe(INSTANCE);
        subscriber.onComplete();
    }

    @Override
    public void cancel() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void request(long n) {
        Requests.validate(n);
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean offer(Object obj) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public Object poll() {
        return null;
    }

    @Override
    public String toString() {
        return "EmptySubscription";
    }
}
