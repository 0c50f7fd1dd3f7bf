/*
 * A signed-in session: the tokens, when the access token expires (epoch milliseconds), and the
 * user it belongs to.
 */
package app.battle.data;

public final class Session {
  public final String accessToken;
  public final String refreshToken;
  public final long expiresAtMs;
  public final String userId;
  public final String email;

  public Session(String accessToken, String refreshToken, long expiresAtMs, String userId, String email) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresAtMs = expiresAtMs;
    this.userId = userId;
    this.email = email;
  }
}
