/*
 * Runnable that, for kind 6, passes its recorder session to the service's endSession. Other kinds
 * do nothing, and the payload is never used when it runs.
 */
package tasks;

import ai.lansalix.undercover.AudioCaptureService;
import jobs.RecorderSession;

/** Kind 6 ends a recorder's session through the service: released, and queued for the next start. */
public final class InterruptRunnable implements Runnable {

    public final RecorderSession recorder;

    public final Object payload;

    public final AudioCaptureService service;

    public final int kind;

    public InterruptRunnable(RecorderSession recorder, Object payload, AudioCaptureService service, int kind) {
        this.recorder = recorder;
        this.payload = payload;
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 6) {
            service.endSession(recorder);
        }
    }
}
