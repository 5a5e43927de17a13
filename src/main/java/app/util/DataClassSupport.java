/*
 * The steps a value class's hashCode and toString take for one field.
 */
package app.util;

public final class DataClassSupport {
    private DataClassSupport() {
    }

    // Adds the field's hash to the running result and multiplies by the factor.
    public static int hashStep(Object field, int result, int factor) {
        return (result + field.hashCode()) * factor;
    }

    public static String closeString(StringBuilder builder, Object last, String end) {
        return builder.append(last).append(end).toString();
    }
}
