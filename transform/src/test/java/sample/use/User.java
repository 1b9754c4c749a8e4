/* Sample class of a woven bundle that updates a static of an unwoven bundle it imports. */
package sample.use;

import sample.Shared;

public class User {
    public static String hit(String item) {
        return item + " " + ++Shared.hits;
    }
}
