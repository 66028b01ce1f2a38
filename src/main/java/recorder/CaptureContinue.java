/*
 * Stateless outcome kept as one shared instance, so callers can recognise it by its type.
 */
package recorder;

/** The recorder started and capture is still live: reading goes on. */
public final class CaptureContinue implements RecorderOutcome {
    public static final CaptureContinue INSTANCE = new CaptureContinue();
}
