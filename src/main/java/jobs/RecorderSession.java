/*
 * Wraps one AudioRecord together with its context. start checks the record-audio permission,
 * starts recording and maps each way this can fail to a FailedOutcome, then asks the caller's
 * supplier whether capture is still live. release may be called from any thread and any number of
 * times. An AtomicBoolean lets only the first caller stop and release the record, and a latch lets
 * every caller wait until that release has finished.
 */
package jobs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import recorder.CaptureContinue;
import recorder.CaptureStopped;
import recorder.FailedOutcome;
import recorder.RecorderFailure;
import recorder.RecorderOutcome;

/** One recorder session: starts an AudioRecord and releases it exactly once. */
public final class RecorderSession {

    public final Context context;

    public final AudioRecord audioRecord;

    /**
     * Set by the first release call; every later call skips straight to returning the latch.
     */
    private final AtomicBoolean releasing = new AtomicBoolean();

    private final CountDownLatch released = new CountDownLatch(1);

    public RecorderSession(Context context, AudioRecord audioRecord) {
        this.context = context;
        this.audioRecord = audioRecord;
    }

    public RecorderOutcome start(Supplier<Boolean> stillLive) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return new FailedOutcome(new RecorderFailure("audio_permission", true));
        }
        try {
            audioRecord.startRecording();
        } catch (SecurityException e) {
            // A permission revoked after the check above surfaces here and is reported the same
            // way as a failed check.
            return new FailedOutcome(new RecorderFailure("audio_permission", true));
        } catch (IllegalStateException e) {
            return new FailedOutcome(new RecorderFailure("audio_start", false));
        }
        // startRecording can return without throwing and still leave the record not recording;
        // that case is reported as a start failure too.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return new FailedOutcome(new RecorderFailure("audio_start", false));
        }
        // Checked after recording has begun, so a stop that arrived during the start yields
        // CaptureStopped instead of going on.
        if (!stillLive.get()) {
            return CaptureStopped.INSTANCE;
        }
        return CaptureContinue.INSTANCE;
    }

    /**
     * Stops and releases the AudioRecord on the first call, from whichever thread; every call returns
     * the same latch, counted down once that release has finished.
     */
    public CountDownLatch release() {
        if (releasing.compareAndSet(false, true)) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
                // Never initialised: release below is all that is left.
            } finally {
                audioRecord.release();
                // Counted down only after release has returned, so a caller waiting on the latch
                // sees the record already released.
                released.countDown();
            }
        }
        return released;
    }
}
