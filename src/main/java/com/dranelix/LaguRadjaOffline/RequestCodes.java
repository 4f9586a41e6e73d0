package com.dranelix.LaguRadjaOffline;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents, so each new one stays apart from earlier ones.

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
