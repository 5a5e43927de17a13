/*
 * A callback with no argument, in the shape of Kotlin's Function0; Kotlin lambdas convert to it.
 */
package app.functions;

public interface Action {
    Object invoke();
}
