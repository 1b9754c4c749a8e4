/* Sample app for the transform and analysis tests: mutable statics and a System property read. */
package sample;

import java.util.ArrayList;
import java.util.List;

public class Counter {
    static int count;
    static List<String> items = new ArrayList<>();
    static StringBuilder user = Runtime.version().feature() >= 17 ? new StringBuilder("nobody") : new StringBuilder("legacy");

    public static String hit(String item) {
        items.add(item);
        count++;
        return System.getProperty("sample.user", user.toString()) + " " + count + " " + items;
    }
}
