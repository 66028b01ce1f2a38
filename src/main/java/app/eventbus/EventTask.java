/*
 * Runs one of two jobs picked by an int kind, casting the payload to match. Kind 6 hands the
 * payload to the static status sink, if one is set. Kind 7 drives a service's capture loop: wait
 * on the previous run of the generation, create a recorder, capture, and on a failure ask the
 * service for a recovery decision. The loop repeats under each retry's generation until capture
 * ends without failure, a decision is final or unknown, or the wait before the retry returns
 * false. Any other kind does nothing.
 */
package app.eventbus;

import ai.lansalix.undercover.AudioCaptureService;
import listeners.ProgressListener;
import recorder.FailedState;
import recorder.ReadyState;
import recorder.RecorderFailure;
import recorder.RecorderState;
import recorder.RecorderStatus;
import recorder.RecoveryDecision;
import recorder.RecoveryFailure;
import recorder.RecoveryRetry;

/**
 * Kind 6 delivers a capture_status Map to RecorderStatus.statusSink; kind 7 is the body of the
 * capture thread of the AudioCaptureService it is given.
 */
public final class EventTask implements Runnable {

    public final int kind;

    public final Object payload;

    public EventTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (kind == 6) {
            // Read once into a local, so the null check and the call see the same listener even if
            // the field is cleared in between.
            ProgressListener sink = RecorderStatus.statusSink;
            if (sink != null) {
                sink.onProgress(payload);
            }
        } else if (kind == 7) {
            capture((AudioCaptureService) payload);
        }
    }

    private static void capture(AudioCaptureService service) {
        // The loop starts from the generation the service's state holds now, and each retry
        // replaces it with the retry's generation.
        long generation = service.captureState.snapshot().generation;
        while (service.awaitPrevious(generation)) {
            RecorderState state = service.createRecorder();
            // A recorder that could not be created skips capture, and its failure takes the same
            // recovery path as a read failure.
            RecorderFailure failure = state instanceof ReadyState
                    ? service.runCapture(((ReadyState) state).handle, generation)
                    : ((FailedState) state).failure;
            // No failure: capture stopped or this generation was superseded.
            if (failure == null) {
                return;
            }
            RecoveryDecision decision = service.handleReadResult(generation, failure);
            if (decision instanceof RecoveryFailure) {
                service.handleFailure(((RecoveryFailure) decision).code);
                return;
            }
            // Any other decision, such as an ignore, ends the loop without reporting anything.
            if (!(decision instanceof RecoveryRetry)) {
                return;
            }
            RecoveryRetry retry = (RecoveryRetry) decision;
            // Waits out the retry's delay; a false result ends the loop before another recorder is
            // created.
            if (!service.awaitActive(retry.generation, retry.delayMillis)) {
                return;
            }
            generation = retry.generation;
        }
    }
}
