/*
 * Timeout task that fails a recovery that is still pending. Under the service lock it checks, in
 * order, that the service is still capturing, that its generation equals currentGeneration, that
 * resumeAt equals snapshotGeneration, and that the machine is RECOVERING at that same generation.
 * Only then does it call failNow and take the current session. Releasing the session and reporting
 * "audio_recovery_timeout" come after unlock.
 */
package recorder;

import ai.lansalix.undercover.AudioCaptureService;
import jobs.RecorderSession;

public final class RecoveryTimeoutRunnable implements Runnable {

    public final AudioCaptureService service;

    public final long snapshotGeneration;

    public final long currentGeneration;

    public RecoveryTimeoutRunnable(AudioCaptureService service, long snapshotGeneration, long currentGeneration) {
        this.service = service;
        this.snapshotGeneration = snapshotGeneration;
        this.currentGeneration = currentGeneration;
    }

    @Override
    public final void run() {
        RecoveryMachine machine = service.captureState;
        service.lock.lock();
        boolean failed = false;
        // Held in a local so the session can be released outside the lock.
        RecorderSession session = null;
        try {
            RecoverySnapshot recoverySnapshot = machine.snapshot();
            if (service.capturing) {
                if (service.generation == currentGeneration) {
                    Long resumeAt = service.resumeAt;
                    // The comparison unboxes the Long, so the null check has to come first.
                    if (resumeAt != null && resumeAt == snapshotGeneration) {
                        if (recoverySnapshot.phase == RecorderPhase.RECOVERING && recoverySnapshot.generation == snapshotGeneration) {
                            session = service.session;
                            // failNow checks liveness again itself; only a RecoveryFailure result,
                            // not IgnoreDecision, marks the task as failed.
                            if (machine.failNow("audio_recovery_timeout", snapshotGeneration) instanceof RecoveryFailure) {
                                failed = true;
                            }
                        }
                    }
                }
            }
        } finally {
            service.lock.unlock();
        }
        // The failure is handled after the lock is released.
        if (failed) {
            // The session is null when the service held none, and then only the failure is
            // reported.
            if (session != null) {
                session.release();
            }
            service.handleFailure("audio_recovery_timeout");
        }
    }

}
