package com.cyrivel.sounds.cow;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A new PendingIntent request code on each call. */
    static int next() {
        return last.incrementAndGet();
    }
}
