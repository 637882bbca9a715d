// Stand-in for the host platform: unique ids for this JVM (a running counter).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_001L);

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
