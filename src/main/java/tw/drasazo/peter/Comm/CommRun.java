/*
 * Ties every link-layer task to CommLink.prs_handler, so prs_handler must be set before the first
 * CommRun is built.
 */
package tw.drasazo.peter.Comm;

import tw.drasazo.peter.Entry.EntryRunnable;

/**
 * A task of the link layer: posted on CommLink.prs_handler as soon as it is built, so it never
 * runs on the caller's thread. obj carries its argument; remove() cancels it while it waits.
 */
public abstract class CommRun extends EntryRunnable {
    public CommRun() {
        super(CommLink.prs_handler);
    }

    public CommRun(Object obj) {
        super(CommLink.prs_handler, obj);
    }
}
