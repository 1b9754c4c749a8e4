/* Sample app for the woven-statics hosting test: each run counts one visit in a static. */
package sample;

public class Visits {
    static int visits;

    public static void main(String[] args) {
        visits++;
    }

    public static int visits() {
        return visits;
    }
}
