/*
 * A callback with one argument, in the shape of Kotlin's Function1; Kotlin lambdas convert to it.
 */
package app.functions;

public interface Callback {
    Object invoke(Object value);
}
