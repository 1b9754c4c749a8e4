/* Sample statics for the analysis verdicts: an array handed to a call, an Object-typed holder, a volatile, collections filled from each other. */
package sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tables {
    private static final String[] NAMES = {"a", "b"};
    private static final Holder HOLDER = new Holder();
    private static volatile String mode = "plain";
    static final List<String> BASE = new ArrayList<>();
    static final List<String> FIRST = new ArrayList<>();
    static final List<String> SECOND = new ArrayList<>();
    static final List<String> ALL = new ArrayList<>();

    static {
        BASE.add("a");
        FIRST.add(BASE.get(0));
        SECOND.add(BASE.get(0));
        ALL.add(FIRST.get(0));
        ALL.add(SECOND.get(0));
    }

    static List<String> names() {
        return Arrays.asList(NAMES);
    }

    static final class Holder {
        final Object value = new ArrayList<String>();
    }
}
