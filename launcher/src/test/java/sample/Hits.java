/* Sample bundle class for the bundle transform: a mutable static the transform isolates. */
package sample;

public class Hits {
    static int hits;

    public static int hit() {
        return ++hits;
    }
}
