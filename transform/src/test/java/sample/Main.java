/* Sample entry point: one call per argument, each printing what the statics hold. */
package sample;

public class Main {
    public static void main(String[] args) {
        for (String arg : args) {
            Registry.getInstance().put("last", arg);
            System.out.println(Counter.hit(arg) + " last=" + Registry.getInstance().get("last"));
        }
    }
}
