package com.ralsator.souratalkahfyasserdosari;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so that no two share extras.
 */
public final class RequestCodes {
    /**
     * Starts at 1000. getAndIncrement keeps codes distinct across threads until the int wraps.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
