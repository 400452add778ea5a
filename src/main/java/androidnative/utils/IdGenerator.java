/*
 * Hands out ints counting up from 1; the atomic increment means concurrent callers never get the
 * same id.
 */
package androidnative.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for this process: each nextId() answers a number no earlier call answered.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
