package recorder;

/** What starting a recorder gives: CaptureContinue, CaptureStopped or FailedOutcome. */
public interface RecorderOutcome {
}
