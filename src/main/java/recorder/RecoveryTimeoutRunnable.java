package recorder;

import ai.lansalix.undercover.AudioCaptureService;
import jobs.PrefsWriteJob;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Fails a recovery that has not finished in time, but only if nothing has moved on since the
 * timeout was scheduled.
 */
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
        AudioCaptureService service = this.service;
        RecoveryMachine machine = service.captureState;
        ReentrantLock reentrantLock = service.lock;
        reentrantLock.lock();
        boolean failed = false;
        PrefsWriteJob prefsWriteJob = null;
        try {
            // Every check below runs under the lock. Any mismatch means a newer capture or
            // recovery superseded this timeout, which then does nothing.
            RecoverySnapshot recoverySnapshot = machine.snapshot();
            if (service.capturing) {
                long generation = service.generation;
                if (generation == currentGeneration) {
                    Long resumeAt = service.resumeAt;
                    if (resumeAt != null && resumeAt.longValue() == snapshotGeneration) {
                        if (recoverySnapshot.phase == RecorderPhase.RECOVERING && recoverySnapshot.generation == snapshotGeneration) {
                            prefsWriteJob = service.session;
                            // failNow can still return Ignore, and then no release or failure
                            // handling follows.
                            RecoveryDecision failNow = machine.failNow("audio_recovery_timeout", snapshotGeneration);
                            if (failNow instanceof RecoveryFailure) {
                                failed = true;
                            }
                        }
                    }
                }
            }
        } finally {
            reentrantLock.unlock();
        }
        // The failure is handled after the lock is released.
        if (failed) {
            if (prefsWriteJob != null) {
                prefsWriteJob.release();
            }
            service.handleFailure("audio_recovery_timeout");
        }
    }

}
