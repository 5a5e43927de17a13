/*
 * Index of a character in a text, -1 when it is absent.
 */
package app.text;

public final class StringUtils {
    private StringUtils() {
    }

    public static int indexOf(String text, char c) {
        return text.indexOf(c);
    }
}
