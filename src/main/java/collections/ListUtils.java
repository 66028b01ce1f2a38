package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /** A new list holding the elements in their order; later changes to the source do not reach it. */
    public static <T> List<T> toList(Collection<? extends T> source) {
        return new ArrayList<>(source);
    }
}
