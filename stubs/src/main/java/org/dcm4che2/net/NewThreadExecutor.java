/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.NewThreadExecutor), written from the project's
 * callers; not the library's code.
 */
package org.dcm4che2.net;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each task on a new daemon thread named after this executor: the association readers
 * and the listening loops.
 */
public class NewThreadExecutor implements Executor {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NewThreadExecutor(String name) {
        this.name = name;
    }

    @Override
    public void execute(Runnable command) {
        Thread t = new Thread(command, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }
}
