/*
 * Recorder state that carries a RecorderSession handle; two such states are equal when their
 * handles compare equal under Checks.equal, and the hash is the handle's hash.
 */
package recorder;

import checks.Checks;
import jobs.RecorderSession;

public final class ReadyState implements RecorderState {

    public final RecorderSession handle;

    public ReadyState(RecorderSession handle) {
        this.handle = handle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof ReadyState)) {
            return false;
        }
        ReadyState readyState = (ReadyState) obj;
        return Checks.equal(handle, readyState.handle);
    }

    @Override
    public final int hashCode() {
        return handle.hashCode();
    }

    @Override
    public final String toString() {
        return "Ready(handle=" + handle + ")";
    }
}
