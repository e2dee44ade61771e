/*
 * Makes daemon threads for an executor and names each with the prefix and a counter: the first
 * thread is prefix-1, the next prefix-2.
 */
package com.bridarix.impl.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String namePrefix;
    /**
     * Atomic, so threads created at the same time still get distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, namePrefix + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
