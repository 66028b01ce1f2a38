/*
 * Runnable that passes its payload to its listener when run with kind 10; any other kind does
 * nothing. The listener must be non-null for kind 10.
 */
package app.eventbus;

import listeners.ProgressListener;

/** Hands a payload to a listener when run, on whichever thread runs it. */
public final class PayloadTask implements Runnable {

    public final ProgressListener listener;

    public final int kind;

    public final Object payload;

    public PayloadTask(ProgressListener listener, int kind, Object payload) {
        this.listener = listener;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 10: a chunk of audio.
        if (kind == 10) {
            listener.onProgress(payload);
        }
    }
}
