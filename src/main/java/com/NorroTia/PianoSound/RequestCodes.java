/*
 * Hands out increasing request codes from one process-wide atomic counter.
 */
package com.NorroTia.PianoSound;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code not given before in this process.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    static int nextCode() {
        // The first call returns 1. incrementAndGet keeps codes distinct across threads.
        return lastCode.incrementAndGet();
    }
}
