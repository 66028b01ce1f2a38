/*
 * Stateless outcome kept as one shared instance; RecorderSession.start returns it when the
 * liveness check fails after recording began.
 */
package recorder;

/** Capture stopped, or its generation was superseded, while the recorder started. */
public final class CaptureStopped implements RecorderOutcome {
    public static final CaptureStopped INSTANCE = new CaptureStopped();
}
