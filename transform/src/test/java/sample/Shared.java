/* Sample library state: a public static that another bundle's classes update. */
package sample;

public class Shared {
    public static int hits;
}
