/*
 * Static helpers: a null check that names the parameter in its message, and equality that
 * tolerates nulls.
 */
package checks;

import java.util.Objects;

public final class Checks {

    private Checks() {
    }

    public static void requireParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter " + name + " must not be null");
        }
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
