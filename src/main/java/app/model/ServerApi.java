/*
 * A function from an int to a value; IntFunctionAdapter exposes it to Kotlin code.
 */
package app.model;

public interface ServerApi {
  Object convert(int value);
}
