/*
 * Phases of the recovery machine; a generation stops being live once the phase is STOPPED or
 * FAILED.
 */
package recorder;

public enum RecorderPhase {
    ACTIVE,
    RECOVERING,
    STOPPED,
    FAILED
}
