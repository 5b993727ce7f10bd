/*
 * Declares an empty class with no fields or methods.
 */
package lvbu.wang.francemobile.engine;

public class AppBlockCanaryContext {
}
