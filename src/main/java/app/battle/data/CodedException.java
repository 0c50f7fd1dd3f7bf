/*
 * A checked exception that carries an integer code alongside its message.
 */
package app.battle.data;

public final class CodedException extends Exception {
  public final int code;

  public CodedException(int code, String message) { super(message); this.code = code; }
}
