package rx;

import rx.internal.util.SubscriptionList;

public abstract class Subscriber<T> implements Observer<T>, Subscription {

    private final SubscriptionList subscriptions;

    private long requested = Long.MIN_VALUE; // Long.MIN_VALUE means nothing requested yet

    private Producer producer;

    private final Subscriber<?> parent;

    protected Subscriber() {
        this(null, false);
    }

    protected Subscriber(Subscriber<?> parent) {
        this(parent, true);
    }

    /**
     * With shareSubscriptions, this subscriber uses the parent's list itself, so isUnsubscribed() and unsubscribe() also
     * act on the parent's subscriptions.
     */
    protected Subscriber(Subscriber<?> parent, boolean shareSubscriptions) {
        this.parent = parent;
        subscriptions = parent != null && shareSubscriptions ?
                parent.subscriptions : new SubscriptionList();
    }

    /**
     * Adds to the pending request count. An overflow is treated as
     * requesting everything, {@code Long.MAX_VALUE}.
     *
     * @param n request increment
     */
    private void addToRequested(long n) {
        // The first request replaces the MIN_VALUE marker rather than adding to it. Example:
        // requested = Long.MAX_VALUE - 1 with n = 5 wraps negative and is clamped to Long.MAX_VALUE.
        if (requested == Long.MIN_VALUE) {
            requested = n;
        } else {
            final long total = requested + n;
            if (total < 0) {
                requested = Long.MAX_VALUE;
            } else {
                requested = total;
            }
        }
    }

    @Override
    public final boolean isUnsubscribed() {
        return subscriptions.isUnsubscribed();
    }

    @Override
    public final void unsubscribe() {
        subscriptions.unsubscribe();
    }

    public final void add(Subscription s) {
        subscriptions.add(s);
    }

    public void onStart() {
        // do nothing by default
    }

    /**
     * Requests {@code n} more items; {@code Long.MAX_VALUE} requests everything.
     *
     * @param n the number of items to request
     * @throws IllegalArgumentException if {@code n} is negative
     */
    protected final void request(long n) {
        if (n < 0) {
            throw new IllegalArgumentException("number requested cannot be negative: " + n);
        }

        // if producer is set then we will request from it
        // otherwise we increase the requested count by n
        Producer producerToRequestFrom;
        // producer is read under the same lock that setProducer uses to store it. A request is therefore either
        // forwarded to the producer or counted and later handed over by setProducer, never lost. The
        // producer is called after the lock is released.
        synchronized (this) {
            producerToRequestFrom = producer;
            if (producerToRequestFrom == null) {
                addToRequested(n);
                return;
            }
        }
        producerToRequestFrom.request(n);
    }

    /**
     * Reads the pending count and stores the producer in one locked step. Without a parent or with
     * a pending request, the producer gets the count, or Long.MAX_VALUE if nothing was requested.
     */
    public void setProducer(Producer producer) {
        long toRequest;
        Subscriber<?> p;
        sendProducer: {
            synchronized(this) {
                toRequest = requested;
                this.producer = producer;
                p = parent;
                if (p != null && toRequest == Long.MIN_VALUE) {
                    // nothing requested here, so the parent takes the producer
                    break sendProducer;
                }
            }
            producer.request(toRequest == Long.MIN_VALUE ? Long.MAX_VALUE : toRequest);
            return;
        }
        p.setProducer(producer);
    }
}
