package com.vallanor.violininstrumental;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of this process share one.
 */
final class PendingIntentRequest {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private PendingIntentRequest() {
    }

    static int nextRequestCode() {
        return lastCode.incrementAndGet();
    }
}
