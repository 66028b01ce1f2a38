package recorder;

/** What RecoveryMachine decides for a trigger: RecoveryRetry, RecoveryFailure or IgnoreDecision. */
public interface RecoveryDecision {
}
