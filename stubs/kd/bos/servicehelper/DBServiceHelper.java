/* Stand-in for the platform's database helper: unique long ids from a counter. */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
