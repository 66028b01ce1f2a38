/*
 * Immutable failure description made of a code string and a terminal flag; equality needs both to
 * match, and the hash combines both fields.
 */
package recorder;

public final class RecorderFailure {

    public final String code;

    public final boolean terminal;

    public RecorderFailure(String code, boolean terminal) {
        this.code = code;
        this.terminal = terminal;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof RecorderFailure) && code.equals(((RecorderFailure) obj).code) && terminal == ((RecorderFailure) obj).terminal;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so for the same code the two
        // flag values give hashes 6 apart.
        return Boolean.hashCode(terminal) + code.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "RecorderFailure(code=" + code + ", terminal=" + terminal + ")";
    }
}
