/*
 * Part of the stand-in for dcm4che 2.x's network layer, written from the project's callers;
 * not the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.util.ArrayDeque;

import org.dcm4che2.data.DicomObject;

/**
 * Buffers the responses to one request (C-ECHO, C-MOVE, C-STORE) for {@link DimseRSP#next()}.
 * Unread pending responses without a data set are replaced by the next response, so a reader
 * that looks late still finds the latest state (and the final response) first.
 */
final class FutureDimseRSP extends DimseRSPHandler implements DimseRSP {

    private static final class Entry {
        final DicomObject cmd;
        final DicomObject data;

        Entry(DicomObject cmd, DicomObject data) {
            this.cmd = cmd;
            this.data = data;
        }
    }

    private final ArrayDeque<Entry> queue = new ArrayDeque<Entry>();
    private DicomObject cmd;
    private boolean finalRead;
    private boolean closed;

    @Override
    public synchronized void onDimseRSP(Association as, DicomObject cmd, DicomObject data) {
        Entry last = queue.peekLast();
        if (last != null && last.data == null && data == null && CommandUtils.isPending(last.cmd))
            queue.removeLast();
        queue.add(new Entry(cmd, data));
        notifyAll();
    }

    @Override
    synchronized void onClosed(Association as) {
        closed = true;
        notifyAll();
    }

    @Override
    public synchronized boolean next() throws IOException, InterruptedException {
        if (finalRead)
            return false;
        while (queue.isEmpty()) {
            if (closed)
                throw new IOException("Association closed before the final response");
            wait();
        }
        Entry e = queue.poll();
        cmd = e.cmd;
        if (!CommandUtils.isPending(cmd))
            finalRead = true;
        return true;
    }

    @Override
    public synchronized DicomObject getCommand() {
        return cmd;
    }
}
